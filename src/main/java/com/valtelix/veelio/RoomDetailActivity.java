/*
 * Shows the details of the room passed in the launching intent under the "room" extra: an image
 * pager, title, description, company logo, price, a metadata summary, a feature list, an address,
 * and a map circle around its coordinates. A radio group switches between a description panel and
 * three list panels for events, documents and videos. Each list panel is rebuilt from the room
 * every time its tab is checked, and all three share one empty-state text view. The map is
 * requested on every resume and filled once in onMapReady. Events created in another activity are
 * merged into the room's event list from the result, and the events list is then rebuilt.
 */
package com.valtelix.veelio;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.valtelix.veelio.adapters.DocumentAdapter;
import com.valtelix.veelio.adapters.RoomDetailEventsAdapter;
import com.valtelix.veelio.adapters.RoomDetailPagerAdapter;
import com.valtelix.veelio.adapters.VideosAdapter;
import com.valtelix.veelio.controllers.UserController;
import com.valtelix.veelio.models.event.Event;
import com.valtelix.veelio.models.general.Asset;
import com.valtelix.veelio.models.room.Room;
import com.valtelix.veelio.models.user.User;
import com.valtelix.veelio.utils.MyModalActivity;
import com.valtelix.veelio.utils.Utils;
import com.valtelix.veelio.utils.constants;
import com.valtelix.veelio.utils.controls.MyButton;
import com.valtelix.veelio.utils.controls.MyTextView;
import com.valtelix.veelio.utils.controls.WorkaroundMapFragment;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_room_detail)
public class RoomDetailActivity extends MyModalActivity implements OnMapReadyCallback {

    @ViewById
    ImageButton btnFullscreen;
    @ViewById
    MyTextView textImagesCount, textVideosCount, textName, textLocation, textMetaData, textPrice, textFeatures, textDesc;
    @ViewById
    LinearLayout viewLocation, viewFeatures, viewDesc, viewDescription;
    @ViewById
    RelativeLayout viewEvents, viewVideos, viewDocs;
    @ViewById
    ImageView imageLogo;
    @ViewById
    RadioGroup tabsGroup;
    @ViewById
    ViewPager pagerImages;
    @ViewById
    MyButton btnNewEvent;
    @ViewById
    ListView myListViewEvents, myListViewDocs, myListViewVideos;
    @ViewById
    ScrollView scrollView;
    @ViewById
    MyTextView emptyListView;

    /**
     * Holds the room's images that have a non-null URL, filled by setRoom. The pager shows this
     * list, and the fullscreen gallery receives the whole list. setRoom only appends, so a second
     * call would add every image again.
     */
    private ArrayList<Asset> imagesGallery = new ArrayList<>();
    /**
     * Read from the intent extras and null when no extras were sent. The tabs, the map and the
     * new-event button all read the room's lists from this one object.
     */
    private Room myRoom;
    private DocumentAdapter documentsAdapter;
    private RoomDetailEventsAdapter eventsAdapter;
    private VideosAdapter videosAdapter;

    /**
     * Set by the first onMapReady callback only. Later callbacks, triggered by repeated resumes,
     * find it non-null and return without redrawing.
     */
    private GoogleMap map;

    @Override
    @AfterViews
    protected void init() {
        super.init();

        // Blanked so the title stays empty unless setRoom finds a metadata reference to show.
        setTitle("");

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            myRoom = extras.getParcelable("room");
        }

        // Only the checked tab's panel is visible. The three list tabs build a new adapter on
        // every check, so returning to a tab shows the room's current lists.
        tabsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                switch (id){
                    case R.id.radioDesc:
                        viewDesc.setVisibility(View.VISIBLE);
                        viewEvents.setVisibility(View.GONE);
                        viewDocs.setVisibility(View.GONE);
                        viewVideos.setVisibility(View.GONE);
                        // The description tab has no list, so the shared empty view is hidden
                        // here. Each list tab makes it visible again in its load method.
                        emptyListView.setVisibility(View.GONE);
                        break;
                    case R.id.radioEvents:
                        viewDesc.setVisibility(View.GONE);
                        viewEvents.setVisibility(View.VISIBLE);
                        viewDocs.setVisibility(View.GONE);
                        viewVideos.setVisibility(View.GONE);
                        loadEvents();
                        break;
                    case R.id.radioDocs:
                        viewDesc.setVisibility(View.GONE);
                        viewEvents.setVisibility(View.GONE);
                        viewDocs.setVisibility(View.VISIBLE);
                        viewVideos.setVisibility(View.GONE);
                        loadDocuments();
                        break;
                    case R.id.radioVideos:
                        viewDesc.setVisibility(View.GONE);
                        viewEvents.setVisibility(View.GONE);
                        viewDocs.setVisibility(View.GONE);
                        viewVideos.setVisibility(View.VISIBLE);
                        loadVideos();
                        break;
                    default:
                }
            }
        });

        // Runs after the tab listener is attached. With a null room it changes nothing, and the
        // views keep their inflated content.
        setRoom(myRoom);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Requests the map on every resume. onMapReady ignores every callback after the first.
        setUpMap();
    }

    @SuppressLint("SetTextI18n")
    private void setRoom(Room room){

        // Tests the field while reading the parameter. The only call passes the field itself, so
        // both name the same object.
        if (myRoom != null) {
            if (room.getImageGallery() != null && room.getImageGallery().size() > 0) {
                for (Asset image : room.getImageGallery()) {
                    // Images without a URL are dropped, so the count and the pager cover only
                    // loadable images. For example, a gallery of 3 with one null URL gives a count
                    // of 2.
                    if (image.getUrlImage() != null) {
                        imagesGallery.add(image);
                    }
                }
            }

            RoomDetailPagerAdapter imagesAdapter = new RoomDetailPagerAdapter(imagesGallery);
            pagerImages.setAdapter(imagesAdapter);

            // With no usable images, the count label keeps its layout text.
            if (imagesGallery.size() > 0) {
                textImagesCount.setText("" + imagesGallery.size());
            }

            // VIDEOS
            textVideosCount.setVisibility(View.GONE);

            if (room.getTitle() != null) {
                textName.setText(room.getTitle());
            }

            // DESC
            if (room.getDesc() != null) {
                textDesc.setText(room.getDesc());
            } else {
                viewDescription.setVisibility(View.GONE);
            }

            // COMPANY LOGO
            if (room.getCompany() != null && room.getCompany().getLogo() != null && room.getCompany().getLogo().getUrlImage() != null) {
                Glide.with(this)
                        .load(room.getCompany().getLogo().getUrlImage())
                        .centerCrop()
                        .crossFade()
                        .into(imageLogo);
            } else {
                imageLogo.setVisibility(View.GONE);
            }

            // Title, price, summary, features and location all come from metadata. When metadata
            // is null, none of these views change, and the features and location sections stay as
            // inflated.
            if (myRoom.getMetadata() != null) {
                if (myRoom.getMetadata().getRef() != null) {
                    setTitle(Utils.getString(R.string.ref) + ".: " + myRoom.getMetadata().getRef());
                }

                // PRICE
                if (room.getMetadata().getPrice() != null && room.getMetadata().getPrice() > 0) {
                    // Groups thousands with the default locale's separator and rounds to a whole
                    // number. For example, 125000 shows as "125,000 €" in an English locale.
                    DecimalFormat df = new DecimalFormat("#,###");
                    textPrice.setText(df.format(room.getMetadata().getPrice()) + " €");
                } else {
                    // A null or zero price shows a dash instead of "0 €".
                    textPrice.setText("-");
                }

                // METADATA SUMMARY
                ArrayList<String> metadata = new ArrayList<>();

                if (room.getMetadata().getMeters() != null && room.getMetadata().getMeters() > 0) {
                    metadata.add(room.getMetadata().getMeters() + "m²");
                }

                if (room.getMetadata().getRooms() != null && room.getMetadata().getRooms() > 0) {
                    // The singular label is used only for exactly one room. For example, 3 gives
                    // "3 " followed by the plural string.
                    metadata.add(room.getMetadata().getRooms() + " " + (room.getMetadata().getRooms() == 1 ? Utils.getString(R.string.room) : Utils.getString(R.string.rooms_name)));
                }

                if (room.getMetadata().getFloor() != null) {
                    metadata.add(room.getMetadata().getFloor());
                }

                // When there are no meters, rooms or floor, the summary keeps its layout text.
                if (metadata.size() > 0) {
                    textMetaData.setText(TextUtils.join("  |  ", metadata));
                }

                // FEATURES
                ArrayList<String> features = new ArrayList<>();

                if (room.getMetadata().getType() != null) {
                    features.add(Utils.getString(R.string.type) + ": " + room.getMetadata().getType());
                }

                if (room.getMetadata().getFloorplan() != null) {
                    features.add(Utils.getString(R.string.floorplan) + ": " + room.getMetadata().getFloorplan());
                }

                if (room.getMetadata().getStatus() != null) {
                    features.add(Utils.getString(R.string.status) + ": " + room.getMetadata().getStatus());
                }

                if (room.getMetadata().getAntiquity() != null) {
                    features.add(Utils.getString(R.string.antiquity) + ": " + room.getMetadata().getAntiquity());
                }

                if (room.getMetadata().getOrientation() != null) {
                    features.add(Utils.getString(R.string.orientation) + ": " + room.getMetadata().getOrientation());
                }

                if (room.getMetadata().getHotwater() != null) {
                    features.add(Utils.getString(R.string.hotwater) + ": " + (room.getMetadata().getHotwater() ? Utils.getString(R.string.yes) : Utils.getString(R.string.no)));
                }

                if (room.getMetadata().getHeating() != null) {
                    features.add(Utils.getString(R.string.heating) + ": " + room.getMetadata().getHeating());
                }

                if (room.getMetadata().getElevator() != null) {
                    features.add(Utils.getString(R.string.elevator) + ": " + (room.getMetadata().getElevator() ? Utils.getString(R.string.yes) : Utils.getString(R.string.no)));
                }

                if (room.getMetadata().getGarage() != null) {
                    features.add(Utils.getString(R.string.garage) + ": " + (room.getMetadata().getGarage() ? Utils.getString(R.string.yes) : Utils.getString(R.string.no)));
                }

                // Each present feature becomes one line; a room with only a type and a garage flag
                // gives two lines. An empty list hides the whole features section.
                if (features.size() > 0) {
                    textFeatures.setText(TextUtils.join("\n", features));
                } else {
                    viewFeatures.setVisibility(View.GONE);
                }

                // LOCATION
                if (room.getMetadata().getAddress() != null || room.getMetadata().getLatitudeDouble() != null && room.getMetadata().getLongitudeDouble() != null) {
                    if (room.getMetadata().getAddress() != null) {
                        textLocation.setText(room.getMetadata().getAddress());
                    } else {
                        textLocation.setVisibility(View.GONE);
                    }
                } else {
                    viewLocation.setVisibility(View.GONE);
                }
            }
        }
    }

    private void loadEvents(){
        // The shared empty view gets this tab's message. setEmptyView then lets the list show it
        // only while the list has no rows.
        emptyListView.setVisibility(View.VISIBLE);
        emptyListView.setText(Utils.getString(R.string.no_events));

        // Passes the room's own event list, so changes made to it in onActivityResult appear when
        // this runs again. The current user comes from the controller singleton.
        eventsAdapter = new RoomDetailEventsAdapter(this, R.layout.row_event, myRoom, myRoom.getEvents(), UserController.getController().getUser());
        myListViewEvents.setAdapter(eventsAdapter);
        myListViewEvents.setEmptyView(emptyListView);
        eventsAdapter.notifyDataSetChanged();
    }

    private void loadDocuments(){
        emptyListView.setVisibility(View.VISIBLE);
        emptyListView.setText(Utils.getString(R.string.no_docs));

        // Built from the room's document list on every tab check, reusing the shared empty view
        // with the documents message.
        documentsAdapter = new DocumentAdapter(this, myRoom.getDocuments());
        myListViewDocs.setAdapter(documentsAdapter);
        myListViewDocs.setEmptyView(emptyListView);
        documentsAdapter.notifyDataSetChanged();
    }

    private void loadVideos(){
        emptyListView.setVisibility(View.VISIBLE);
        emptyListView.setText(Utils.getString(R.string.no_videos));

        // Built from the room's video list on every tab check, with the videos message in the
        // shared empty view.
        videosAdapter = new VideosAdapter(this, myRoom.getVideos());
        myListViewVideos.setAdapter(videosAdapter);
        myListViewVideos.setEmptyView(emptyListView);
        videosAdapter.notifyDataSetChanged();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Guards the whole setup, so repeated getMapAsync calls from onResume do not clear and
        // redraw the map.
        if (map == null) {
            map = googleMap;

            // The fragment is cast to WorkaroundMapFragment here and to SupportMapFragment in
            // setUpMap, so the map fragment in the layout must be of the first type.
            WorkaroundMapFragment myMap = (WorkaroundMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

            if (myRoom != null && myRoom.getMetadata() != null && myRoom.getMetadata().getLatitudeDouble() != null && myRoom.getMetadata().getLongitudeDouble() != null) {
                // MAP
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                // Gestures, zoom buttons and the compass are all off, making the map a static
                // preview.
                map.getUiSettings().setAllGesturesEnabled(false);
                map.getUiSettings().setZoomControlsEnabled(false);
                map.getUiSettings().setCompassEnabled(false);

                if (myMap != null) {
                    myMap.setListener(new WorkaroundMapFragment.OnTouchListener() {
                        @Override
                        public void onTouch() {

                        }
                    });
                }

                // Removes any earlier overlays so only the one circle below is drawn.
                map.clear();

                // The circle is centred on the room's coordinates with a radius of 1000 metres,
                // which is the unit the Maps API uses.
                CircleOptions circle = new CircleOptions()
                        .center(new LatLng(myRoom.getMetadata().getLatitudeDouble(), myRoom.getMetadata().getLongitudeDouble()))
                        .radius(1000)
                        .strokeWidth(2)
                        .strokeColor(Color.parseColor("#C50034"))
                        .fillColor(Color.parseColor("#66F75A59"));

                // The circle is added before the camera move, so it is drawn even if the animation
                // throws.
                map.addCircle(circle);

                // Zoom 14 is centred on the same point as the circle. Any exception from the
                // camera move is logged and otherwise ignored.
                try {
                    // CAMERA
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(
                                    myRoom.getMetadata().getLatitudeDouble(),
                                    myRoom.getMetadata().getLongitudeDouble()
                            ), 14.0f)
                    );
                } catch (Exception ex) {
                    Log.e("ERROR CAMERA", ex.toString());
                }
            } else {
                // HIDE MAP
                getSupportFragmentManager().beginTransaction().hide(myMap).commit();
            }
        }
    }

    /**
     * Registers this activity for the asynchronous map callback, using the fragment with the map
     * id.
     */
    private void setUpMap() {
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
    }

    @Click(R.id.btnFullscreen)
    void btnFullscreenClick(){
        // Opens the gallery as a modal with the filtered image list, the same list the pager
        // shows.
        Intent intent = new Intent(this, ImageViewGalleryActivity_.class);
        intent.putParcelableArrayListExtra("images", imagesGallery);
        intent.putExtra("isModal", true);
        startActivity(intent);
    }

    /**
     * Opens event creation with the room's users, minus the current user (matched by id), as
     * visitors. Request code INTENT_EVENT_CREATION must match onActivityResult.
     */
    @Click(R.id.btnNewEvent)
    void btnNewEventClick(){
        // VISITORS WITHOUT ME
        ArrayList<User> usersWithoutMe = new ArrayList<>();

        // Users are matched by id with equals, so every listed user needs a non-null id. A null or
        // empty user list sends an empty visitor list.
        if (myRoom.getUsers() != null && myRoom.getUsers().size() > 0) {
            User myUser = UserController.getController().getUser();
            for (User u: myRoom.getUsers()) {
                if (!u.getId().equals(myUser.getId())) {
                    usersWithoutMe.add(u);
                }
            }
        }

        // ADD EVENT
        Intent intent = new Intent(MyApplication.getAppContext(), EventCreationActivity_.class);
        intent.putParcelableArrayListExtra("visitors", usersWithoutMe);
        intent.putExtra("room", myRoom);
        intent.putExtra("isModal", true);
        startActivityForResult(intent, constants.INTENT_EVENT_CREATION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request INTENT_EVENT_CREATION, RESULT_OK means created, INTENT_EVENT_CREATION_UPDATE
        // updated and INTENT_EVENT_CREATION_DELETE deleted. Each result carries the event in the
        // "event" extra.
        if (requestCode == constants.INTENT_EVENT_CREATION) {
            if (resultCode == RESULT_OK) {
                // CREATED
                Event eventCreated = data.getParcelableExtra("event");
                if (eventCreated != null) {
                    // Appended to the room's list, which the new events adapter reads in
                    // loadEvents.
                    myRoom.getEvents().add(eventCreated);
                }

                loadEvents();
            } else if (resultCode == constants.INTENT_EVENT_CREATION_UPDATE) {
                // UPDATED
                Event eventUpdated = data.getParcelableExtra("event");
                if (eventUpdated != null) {
                    // Replaces the first event with the same id in place, keeping the list order.
                    // An id that is not found leaves the list unchanged.
                    for (int i = 0; i < myRoom.getEvents().size(); i++) {
                        Event event = myRoom.getEvents().get(i);
                        if (event.getId().equals(eventUpdated.getId())) {
                            myRoom.getEvents().set(i, eventUpdated);
                            break;
                        }
                    }
                }

                loadEvents();
            } else if (resultCode == constants.INTENT_EVENT_CREATION_DELETE) {
                // DELETED
                Event eventDeleted = data.getParcelableExtra("event");

                // Removes only the first matching event and stops at once, so the index is never
                // used after the removal shifts the list.
                for (int i = 0; i < myRoom.getEvents().size(); i++) {
                    Event event = myRoom.getEvents().get(i);
                    if (event.getId().equals(eventDeleted.getId())) {
                        myRoom.getEvents().remove(i);
                        break;
                    }
                }

                // Rebuilds the events adapter from the edited list so the removed row disappears.
                loadEvents();
            }
        }
    }
}
