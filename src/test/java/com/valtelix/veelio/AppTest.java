package com.valtelix.veelio;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.valtelix.veelio.api.UserAPI;
import com.valtelix.veelio.controllers.UserController;
import com.valtelix.veelio.models.user.User;
import com.valtelix.veelio.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import backend.StubBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh stub backend, and does the device's part: it delivers what the
 * network threads post to the main thread and opens the activities that the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final String HOST = "host@agency.example";
    protected static final String HOST_PASSWORD = "host1234";
    protected static final String GUEST = "guest@mail.example";
    protected static final String GUEST_PASSWORD = "guest1234";

    protected StubBackend backend;

    @Before
    public void startBackend() {
        // The permissions MainActivity asks for are held, so no system request comes between the
        // activities the app starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE);
        backend = StubBackend.start(0);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    /** Logs in through the API and opens the session, as LoginActivity does. */
    protected static User logIn(String email, String password) throws Exception {
        User user = new User();
        user.setEmail(email);
        user.setPassword(password);
        User returned = Utils.getRetroFitBuilder().create(UserAPI.class).login(user).execute().body();
        returned.setPassword(password);
        UserController.getController().openSession(returned);
        return returned;
    }

    /** The intent of the activity the app started last, waiting for it to come. */
    protected static Intent startedIntent() throws Exception {
        final Intent[] intent = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return intent[0] != null;
            }
        });
        return intent[0];
    }

    /** The intent as the started activity gets it on a device: its extras parcelled and read back. */
    protected static Intent parcelled(Intent started) {
        Parcel parcel = Parcel.obtain();
        started.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return intent;
    }

    /** Opens the activity the app started last, checking that it is the expected one. */
    protected static <T extends Activity> T next(Class<T> expected) throws Exception {
        Intent intent = parcelled(startedIntent());
        assertNotNull(intent.getComponent());
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void waitForToast(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(lastToast());
            }
        });
    }
}
