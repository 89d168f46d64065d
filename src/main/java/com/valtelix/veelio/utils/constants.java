/*
 * Shared constants for the app: menu and request codes, date-picker tags, page size, language
 * choices, image type keys, invitation status codes and service endpoints.
 */
package com.valtelix.veelio.utils;

public class constants {

    // Menu IDs
    public static final int MENU_ROOMS = 10;
    /**
     * Menu IDs are spaced by ten, from 10 to 50, and no two are equal, so a selected ID maps to
     * exactly one entry.
     */
    public static final int MENU_EVENTS = 20;
    public static final int MENU_CONTACT = 30;
    public static final int MENU_SETTINGS = 40;
    public static final int MENU_LOGOUT = 50;

    // Intent request
    public static final int INTENT_REQUEST_GET_IMAGES = 101;
    /**
     * Each request code from 101 to 105 is distinct, so a returned code identifies one request; a
     * new code needs an unused value.
     */
    public static final int INTENT_VISITORS_SELECTOR = 102;
    public static final int INTENT_EVENT_CREATION = 103;
    public static final int INTENT_EVENT_CREATION_UPDATE = 104;
    public static final int INTENT_EVENT_CREATION_DELETE = 105;

    // DatePicker IDs
    public static final String DATEPICKER_EVENT_DATE = "DATEPICKER_EVENT_DATE";
    public static final String DATEPICKER_EVENT_TIME = "DATEPICKER_EVENT_TIME";

    // Number of items per page
    public static final int ITEMS_PER_PAGE = 25;

    // Available langauges
    public static final String[] LANGUAGES_AVAILABLE = {"es", "en"};
    /**
     * The default language is one of the two entries in LANGUAGES_AVAILABLE.
     */
    public static final String DEFAULT_LANGUAGE = "es";

    // Image types
    public static final String ROOM_THUMB_IMAGE_TYPE = "principal_image";
    public static final String ROOM_GALLERY_IMAGE_TYPE = "room_images";

    // Plan termination
    public static final int SECONDS_TO_NOTIFY_END_PLAN = 300; // 5 minutes

    /**
     * Invitation statuses run 1 to 3; zero is not a status.
     */
    public static final int INVITATION_STATUS_PROCESSING = 1;
    public static final int INVITATION_STATUS_ACCEPTED = 2;
    public static final int INVITATION_STATUS_REJECTED = 3;

    /**
     * The base URL ends with a slash.
     */
    public static final String API_BASE_URL = "https://rs.service.example/api/v1/";
    public static final String PRIVACY_POLICY_URL = "https://www.service.example/aviso-legal/";
    public static final String OPENTOK_API_KEY = "YOUR_OPENTOK_API_KEY";
}
