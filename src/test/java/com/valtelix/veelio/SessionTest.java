/*
 * Robolectric tests of the session screens: login with its validation, the terms link, sign-up,
 * password restore, and the re-login `MainActivity` performs when it starts with a stored user.
 * Helpers type into fields by id, click views, and wait for the toast a click produces. Each
 * following screen is taken with `next` from the activity the previous click started. The
 * `UserController` singleton holds the session state the assertions check.
 */
package com.valtelix.veelio;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.valtelix.veelio.controllers.UserController;
import com.valtelix.veelio.models.user.User;
import com.valtelix.veelio.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Log in, terms link, sign up, restore password and the re-login on start.
 */
public class SessionTest extends AppTest {

    /**
     * The same singleton the activities use, so its token, user and login flag reflect what the
     * screens did.
     */
    private static final UserController USERS = UserController.getController();

    private static void type(android.app.Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void click(android.app.Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    /**
     * The toast may come after an asynchronous answer, so it is awaited rather than read at once.
     */
    private static void clickAndToast(android.app.Activity screen, int id, int text) throws Exception {
        click(screen, id);
        waitForToast(Utils.getString(text));
    }

    private static void waitForRooms(final MainActivity main) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Any row at all proves the main screen loaded rooms with the current session.
                return !main.allMyRows.isEmpty();
            }
        });
    }

    private static LoginActivity login() {
        return Robolectric.buildActivity(LoginActivity_.class).setup().get();
    }

    @Test
    public void logInOpensSessionAndMainShowsRooms() throws Exception {
        LoginActivity login = login();
        // The button is enabled only once both user and password are non-empty.
        assertFalse(login.btnLogin.isEnabled());
        type(login, R.id.editTextUser, GUEST);
        assertFalse(login.btnLogin.isEnabled());
        type(login, R.id.editTextPass, "wrong");
        assertTrue(login.btnLogin.isEnabled());
        // With the terms box unchecked, the privacy toast comes before any credential check.
        clickAndToast(login, R.id.btnLogin, R.string.accept_privacy_policy);

        ((CheckBox) login.findViewById(R.id.checkboxTerms)).setChecked(true);
        clickAndToast(login, R.id.btnLogin, R.string.wrong_credentials);
        assertFalse(USERS.isUserLogued());

        type(login, R.id.editTextPass, GUEST_PASSWORD);
        click(login, R.id.btnLogin);
        MainActivity main = next(MainActivity_.class);
        User user = USERS.getUser();
        // The stored user keeps the typed password; `MainActivity` later logs in again with it.
        assertEquals(Long.valueOf(2), user.getId());
        assertEquals(GUEST_PASSWORD, user.getPassword());
        assertTrue(USERS.isUserLogued());
        waitForRooms(main);
    }

    @Test
    public void termsLinkOpensTheTermsPage() throws Exception {
        click(login(), R.id.terms);
        Intent intent = startedIntent();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://terms.example/aviso-legal/", intent.getDataString());
    }

    private static SignupActivity signup(String email, String password, String repeat) throws Exception {
        // The login screen's sign-up button opens the form, and all six fields are filled before
        // the caller adjusts any.
        click(login(), R.id.btnSignup);
        SignupActivity signup = next(SignupActivity_.class);
        type(signup, R.id.editTextName, "Eva");
        type(signup, R.id.editTextSurname, "Sanz");
        type(signup, R.id.editTextPhone, "600");
        type(signup, R.id.editTextEmail, email);
        type(signup, R.id.editTextPassword, password);
        type(signup, R.id.editTextRePassword, repeat);
        return signup;
    }

    @Test
    public void signUpOpensSessionThenMain() throws Exception {
        SignupActivity signup = signup("eva@mail.example", "eva12", "eva12");
        assertTrue(signup.btnSignup.isEnabled());
        click(signup, R.id.btnSignup);
        MainActivity main = next(MainActivity_.class);
        // Sign-up finishes itself once the main screen has been started.
        assertTrue(signup.isFinishing());
        assertEquals("eva@mail.example", USERS.getUser().getEmail());
        assertTrue(USERS.isUserLogued());
        waitForRooms(main);
    }

    @Test
    public void signUpChecksFieldsInOrderThenRejectsTakenEmail() throws Exception {
        SignupActivity signup = signup("bad", "1234", "x");
        // `performClick` still runs the listener of a disabled view, so the validation order can
        // be checked field by field.
        type(signup, R.id.editTextName, "");
        assertFalse(signup.btnSignup.isEnabled());
        clickAndToast(signup, R.id.btnSignup, R.string.empty_fields);
        type(signup, R.id.editTextName, "Eva");
        clickAndToast(signup, R.id.btnSignup, R.string.error_email);
        type(signup, R.id.editTextEmail, GUEST);
        // "1234" is rejected for length and "12345" passes, so five characters meet the length
        // check.
        clickAndToast(signup, R.id.btnSignup, R.string.error_password_length);
        type(signup, R.id.editTextPassword, "12345");
        clickAndToast(signup, R.id.btnSignup, R.string.error_repassword);
        type(signup, R.id.editTextRePassword, "12345");
        // With every field valid, the guest's existing email is refused by the backend and no
        // session opens.
        clickAndToast(signup, R.id.btnSignup, R.string.email_already_exists);
        assertFalse(USERS.isUserLogued());
        assertFalse(signup.isFinishing());
    }

    @Test
    public void restorePasswordChecksEmailThenCloses() throws Exception {
        click(login(), R.id.btnRestorePass);
        RestorePassActivity restore = next(RestorePassActivity_.class);
        assertFalse(restore.btnRestorePass.isEnabled());
        // An address with nothing after "@" fails the format check before any request.
        type(restore, R.id.editTextUser, "guest@");
        clickAndToast(restore, R.id.btnRestorePass, R.string.error_email);
        type(restore, R.id.editTextUser, "nobody@mail.example");
        clickAndToast(restore, R.id.btnRestorePass, R.string.user_not_found);
        // An unknown address keeps the screen open; only a successful restore finishes it.
        assertFalse(restore.isFinishing());
        type(restore, R.id.editTextUser, GUEST);
        clickAndToast(restore, R.id.btnRestorePass, R.string.pass_restored);
        assertTrue(restore.isFinishing());
    }

    @Test
    public void mainLogsInAgainOnStartAndOpensLoginOn401() throws Exception {
        String token = logIn(GUEST, GUEST_PASSWORD).getToken();
        MainActivity main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        waitForRooms(main);
        // Starting main logs in again with the stored credentials, which yields a new token and
        // clears `mustLogin`.
        assertNotEquals(token, USERS.getToken());
        assertFalse(USERS.mustLogin);

        User stored = USERS.getUser();
        // The saved password is changed, so the re-login on the next start gets wrong credentials,
        // ends the session and opens the login screen.
        stored.setPassword("changed");
        stored.saveIt();
        Robolectric.buildActivity(MainActivity_.class).setup();
        waitForToast(Utils.getString(R.string.wrong_credentials));
        assertFalse(USERS.isUserLogued());
        next(LoginActivity_.class);
    }
}
