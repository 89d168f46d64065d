/*
 * Drives MainActivity's navigation drawer, the profile language chooser and the modal close
 * actions through Robolectric, against the backend that AppTest starts for each test. Most tests
 * log in through the API first, so screens built afterwards find an open session on the
 * UserController. main() then waits for the first rows before touching the drawer. Screen changes
 * are mostly checked by reading the next started intent without building the screen; next() is
 * used only where the target's menu or result must be inspected. The language test changes the JVM
 * default locale and restores it itself.
 */
package com.valtelix.veelio;

import android.app.AlertDialog;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.valtelix.veelio.api.UserAPI;
import com.valtelix.veelio.controllers.UserController;
import com.valtelix.veelio.utils.CustomTypefaceSpan;
import com.valtelix.veelio.utils.MyModalActivity;
import com.valtelix.veelio.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The drawer, the language and the modal close.
 */
public class DrawerTest extends AppTest {

    /**
     * The controller whose token and login state the tests read and change; logIn() opens its
     * session through the same getController() call.
     */
    private static final UserController USERS = UserController.getController();

    /**
     * Builds MainActivity after the API login and polls until allMyRows is non-empty, so the first
     * page has come back from the backend and been handled on the main looper before the caller
     * inspects the drawer.
     */
    private static MainActivity main(String email, String password) throws Exception {
        logIn(email, password);
        final MainActivity main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !main.allMyRows.isEmpty();
            }
        });
        return main;
    }

    /**
     * Fires the drawer item with the given id and checks only the class named by the next started
     * intent; the screen itself is never created.
     */
    private static void opens(Menu menu, int id, Class<?> screen) throws Exception {
        assertTrue(menu.performIdentifierAction(id, 0));
        assertEquals(screen.getName(), startedIntent().getComponent().getClassName());
    }

    @Test
    public void drawerShowsUserOpensScreensAndLogsOut() throws Exception {
        MainActivity main = main(HOST, HOST_PASSWORD);
        // The token is kept before logging out so the last call can show the backend no longer
        // accepts it.
        String token = USERS.getToken();
        View header = main.navigationView.getHeaderView(0);
        assertEquals("Ana García", ((TextView) header.findViewById(R.id.textUsername)).getText().toString());
        header.findViewById(R.id.btnProfile).performClick();
        assertEquals(ProfileActivity_.class.getName(), startedIntent().getComponent().getClassName());

        Menu menu = main.navigationView.getMenu();
        // Titles are expected in menu order and upper case; each must also be a Spanned carrying
        // exactly one CustomTypefaceSpan over its text.
        String[] titles = {"ROOMS", "EVENTS", "SETTINGS", "CONTACT", "LOG OUT"};
        for (int i = 0; i < titles.length; i++) {
            MenuItem item = menu.getItem(i);
            assertEquals(titles[i], item.getTitle().toString());
            assertTrue(item.isEnabled());
            Spanned title = (Spanned) item.getTitle();
            assertEquals(1, title.getSpans(0, title.length(), CustomTypefaceSpan.class).length);
        }
        opens(menu, 20, EventActivity_.class);
        opens(menu, 30, ContactActivity_.class);
        opens(menu, 40, SettingsActivity_.class);

        // Item 50 logs out: next() waits for and builds LoginActivity, the controller reports no
        // user, and the old token now gets 401.
        menu.performIdentifierAction(50, 0);
        next(LoginActivity_.class);
        assertFalse(USERS.isUserLogued());
        UserAPI api = Utils.getRetroFitBuilder().create(UserAPI.class);
        assertEquals(401, api.logout("Bearer " + token).execute().code());
    }

    @Test
    public void guestHasSettingsDisabledAndFailedLogoutKeepsSession() throws Exception {
        MainActivity main = main(GUEST, GUEST_PASSWORD);
        // Item 40 opened Settings for the host above; for a guest the same item is disabled.
        MenuItem settings = main.navigationView.getMenu().findItem(40);
        assertFalse(settings.isEnabled());
        // Earlier starts are cleared so the null below proves that selecting the disabled item
        // from code starts nothing.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        main.onNavigationItemSelected(settings);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // With a token the backend does not know, logout fails with the general-error toast and
        // the session stays open.
        USERS.setToken("unknown");
        main.navigationView.getMenu().performIdentifierAction(50, 0);
        waitForToast(Utils.getString(R.string.general_error));
        assertTrue(USERS.isUserLogued());
    }

    @Test
    public void chosenLanguageIsSavedAndUsedByLaterScreens() throws Exception {
        logIn(GUEST, GUEST_PASSWORD);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity_.class).setup().get();
        assertEquals("English", profile.editTextLang.getText().toString());
        profile.editTextLang.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[]{"Español", "English"}, shadowOf(dialog).getItems());
        // Item 0 is Español; choosing it finishes the profile and stores es as the session user's
        // locale.
        shadowOf(dialog).clickOnItem(0);
        assertTrue(profile.isFinishing());
        assertEquals("es", USERS.getUser().getLocale());

        // A MainActivity built afterwards shows its drawer titles and string resources in Spanish.
        MainActivity main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        assertEquals("INMUEBLES", main.navigationView.getMenu().getItem(0).getTitle().toString());
        assertEquals("Inmuebles", main.getString(R.string.rooms));

        // With the JVM default set to French, getDeviceLanguage() still answers es, so the saved
        // choice wins; finally restores the default for other tests.
        Locale device = Locale.getDefault();
        try {
            Locale.setDefault(Locale.FRENCH);
            assertEquals("es", USERS.getDeviceLanguage());
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void modalCloseItemAndUpCloseTheScreen() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity_.class).setup().get();
        login.findViewById(R.id.btnRestorePass).performClick();
        MyModalActivity restore = next(RestorePassActivity_.class);
        // Item 100 is the close item: the restore screen shows it and tapping it finishes the
        // screen.
        assertTrue(restore.optionsMenu.findItem(100).isVisible());
        shadowOf(restore).clickMenuItem(100);
        assertTrue(restore.isFinishing());

        main(GUEST, GUEST_PASSWORD).navigationView.getHeaderView(0).findViewById(R.id.btnProfile).performClick();
        MyModalActivity profile = next(ProfileActivity_.class);
        // The profile has no item 100; Up (android.R.id.home) finishes it instead.
        assertNull(profile.optionsMenu.findItem(100));
        shadowOf(profile).clickMenuItem(android.R.id.home);
        assertTrue(profile.isFinishing());
    }
}
