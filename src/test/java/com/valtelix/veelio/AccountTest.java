/*
 * Drives the profile, settings and contact activities under Robolectric. Each test logs in as a
 * host or guest account first, then clicks views as a user would. Results that arrive later, such
 * as toasts, a stored avatar or a QR image, are awaited with waitFor or waitForToast before they
 * are checked. USERS holds the session state that the assertions read afterwards.
 */
package com.valtelix.veelio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.bumptech.glide.request.Request;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.WifiParsedResult;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.valtelix.veelio.controllers.UserController;
import com.valtelix.veelio.models.settings.Settings;
import com.valtelix.veelio.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import nl.changer.polypicker.ImagePickerActivity;
import okhttp3.OkHttpClient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Profile (tabs, save, checks, avatar, delete account), Wi-Fi settings and QR, contact.
 */
public class AccountTest extends AppTest {

    private static final UserController USERS = UserController.getController();

    /** Tabs; a save with a new password, then a plain save: each reopens the session and Main logs in again. */
    @Test
    public void profileSaveReopensSessionAndMainStaysLoggedIn() throws Exception {
        logIn(HOST, HOST_PASSWORD);
        ProfileActivity_ p = profile();
        assertEquals("Ana", p.editTextName.getText().toString());
        // Clicking tabs[i] must show boxes[i] and hide the other two with GONE, not INVISIBLE.
        int[] tabs = {R.id.radioMyAvatar, R.id.radioPassword, R.id.radioMyInfo};
        View[] boxes = {p.myAvatarContainer, p.passwordContainer, p.myInfoContainer};
        for (int i = 0; i < 3; i++) {
            p.findViewById(tabs[i]).performClick();
            for (int j = 0; j < 3; j++) {
                assertEquals(i == j ? View.VISIBLE : View.GONE, boxes[j].getVisibility());
            }
        }
        p.editTextName.setText("Ana María");
        // The current password is right and both new ones match, so the save passes every check
        // and changes the password.
        fill(p, HOST, HOST_PASSWORD, "newpass1", "newpass1");
        p.btnSave.performClick();
        // The save must start Main. The helper then waits for its login to finish and expects the
        // session to still be open.
        assertMainLoggedIn(next(MainActivity_.class));
        assertEquals("Ana María", USERS.getUser().getName());

        // Nothing is typed this time, so the save runs with whatever the screen loaded.
        p = profile();
        p.btnSave.performClick();
        assertMainLoggedIn(next(MainActivity_.class));
    }

    /** The save checks in order, and 409 for another user's email; nothing opens. */
    @Test
    public void profileSaveChecksAndEmailConflict() throws Exception {
        logIn(HOST, HOST_PASSWORD);
        ProfileActivity_ p = profile();
        // Each row holds an email, the current password, the new password, the repeat, and the
        // name of the string the toast must show. The rows follow the order in which the save
        // checks fields, so each row fails only the first check it reaches. For example, the third
        // row has a valid email but the wrong current password.
        String[][] cases = {
                {"", "", "", "", "empty_fields"},
                {"ana@", "", "", "", "error_email"},
                {HOST, "wrong", "abcdef", "abcdef", "error_password_entered"},
                {HOST, HOST_PASSWORD, "abc", "abc", "error_password_length"},
                {HOST, HOST_PASSWORD, "abcdef", "abcdeg", "error_repassword"},
                {GUEST, "", "", "", "email_already_exists"}};
        for (String[] c : cases) {
            fill(p, c[0], c[1], c[2], c[3]);
            p.btnSave.performClick();
            // The resource id is looked up by name, so a renamed string makes this row fail.
            waitForToast(Utils.getString(p.getResources().getIdentifier(c[4], "string", p.getPackageName())));
        }
        // No row may open another screen. The stored email stays the host's, even after the row
        // with the guest's email.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(HOST, USERS.getUser().getEmail());
    }

    /** The picked image is uploaded, its URL stored and loaded into the avatar; Main still logs in. */
    @Test
    public void avatarPickedIsUploadedAndShown() throws Exception {
        logIn(HOST, HOST_PASSWORD);
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File image = new File(dir, "me.png");
        // Writes an 8 by 8 PNG to the public Pictures folder, so the picker has an image file to
        // offer.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", image);
        final ProfileActivity_ p = profile();
        p.findViewById(R.id.radioMyAvatar).performClick();
        p.btnAvatar.performClick();
        Intent pick = startedIntent();
        assertEquals(ImagePickerActivity.class.getName(), pick.getComponent().getClassName());
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, pick).setup().get();
        // In the picker's content root, the image list is child 1. Child 0 holds the view that is
        // clicked after the first item is selected.
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) root.getChildAt(1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        ((ViewGroup) root.getChildAt(0)).getChildAt(1).performClick();
        // Hands the picker's result code and intent back to the profile screen as the result of
        // the pick intent.
        shadowOf(p).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // Waits until the avatar is stored and the Glide request kept in the view's tag has
        // completed, so the image is really shown.
        waitFor(() -> USERS.getUser().getAvatar() != null
                && p.imageAvatar.getTag() instanceof Request && ((Request) p.imageAvatar.getTag()).isComplete());
        String url = USERS.getUser().getAvatar().getUrlImage();
        // The bytes served at the stored URL must equal the file exactly.
        assertArrayEquals(Files.readAllBytes(image.toPath()), bytes(url));

        // A picker that answers with a file: URI uploads that file too.
        File other = new File(dir, "other.png");
        // A 9 by 9 image, so the second upload differs from the first.
        ImageIO.write(new BufferedImage(9, 9, BufferedImage.TYPE_INT_RGB), "png", other);
        shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(
                ImagePickerActivity.EXTRA_IMAGE_URIS, new Parcelable[]{Uri.fromFile(other)}));
        // url holds the first avatar's address, so waiting for a different one means the second
        // upload has been stored.
        waitFor(() -> !url.equals(USERS.getUser().getAvatar().getUrlImage()));
        assertArrayEquals(Files.readAllBytes(other.toPath()), bytes(USERS.getUser().getAvatar().getUrlImage()));
        assertMainLoggedIn(Robolectric.buildActivity(MainActivity_.class).setup().get());
    }

    /** Delete account: dialog, unsubscribe, session closed, toast. */
    @Test
    public void deleteAccountClosesSession() throws Exception {
        logIn(GUEST, GUEST_PASSWORD);
        ProfileActivity_ p = profile();
        // The positive button of the dialog that opens confirms the deletion.
        p.btnDeleteUser.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast(Utils.getString(R.string.request_delete_user_text));
        assertFalse(USERS.isUserLogued());
        assertTrue(p.isFinishing());
    }

    /** Short password refused; then saved, QR "WIFI:T:WPA;..." shown, and shown again on reopen; a second save too. */
    @Test
    public void settingsSaveWifiAndShowQr() throws Exception {
        logIn(HOST, HOST_PASSWORD);
        final SettingsActivity_ s = Robolectric.buildActivity(SettingsActivity_.class).setup().get();
        s.editTextSSID.setText("AgencyWifi");
        // Five characters, under the eight the error names. The check that follows confirms
        // nothing was stored.
        s.editTextPasswordWifi.setText("short");
        s.btnGenerate.performClick();
        waitForToast(Utils.getString(R.string.error_8_characters));
        assertNull(new Settings().find());

        s.editTextPasswordWifi.setText("secret123");
        s.btnGenerate.performClick();
        // Decoded from the image's pixels, not read from a field.
        assertEquals("WIFI:T:WPA;S:AgencyWifi;P:secret123;;", qr(s.imageViewQR));

        // A new activity must load the saved values and draw the same QR again.
        SettingsActivity_ again = Robolectric.buildActivity(SettingsActivity_.class).setup().get();
        assertEquals("AgencyWifi", again.editTextSSID.getText().toString());
        assertEquals("secret123", again.editTextPasswordWifi.getText().toString());
        assertEquals("WIFI:T:WPA;S:AgencyWifi;P:secret123;;", qr(again.imageViewQR));

        // The characters ';' and ':' are separators in the WIFI: text. So the third screen's QR is
        // parsed with ZXing rather than compared as a string, which checks that both values come
        // back unchanged.
        again.editTextSSID.setText("Bar;Sol");
        again.editTextPasswordWifi.setText("clave:1234");
        again.btnGenerate.performClick();
        SettingsActivity_ third = Robolectric.buildActivity(SettingsActivity_.class).setup().get();
        assertEquals("Bar;Sol", third.editTextSSID.getText().toString());
        WifiParsedResult wifi = (WifiParsedResult) ResultParser.parseResult(
                new Result(qr(third.imageViewQR), null, null, BarcodeFormat.QR_CODE));
        assertEquals("Bar;Sol", wifi.getSsid());
        assertEquals("clave:1234", wifi.getPassword());
    }

    /** A message is sent, toast and close; with an unknown token, unauthorized and it stays. */
    @Test
    public void contactSendsMessage() throws Exception {
        logIn(GUEST, GUEST_PASSWORD);
        assertTrue(sendContact(R.string.contact_sended).isFinishing());
        // The server does not know this token, so sending must show the unauthorized toast and the
        // screen stays open.
        USERS.setToken("unknown");
        assertFalse(sendContact(R.string.unauthorized).isFinishing());
    }

    private static byte[] bytes(String url) throws Exception {
        // A plain GET of the URL, returning the body bytes as received.
        return new OkHttpClient().newCall(new okhttp3.Request.Builder().url(url).build()).execute().body().bytes();
    }

    private static ProfileActivity_ profile() {
        return Robolectric.buildActivity(ProfileActivity_.class).setup().get();
    }

    private static void fill(ProfileActivity_ p, String email, String current, String password, String repeat) {
        p.editTextEmail.setText(email);
        p.editTextCurrentPassword.setText(current);
        p.editTextNewPassword.setText(password);
        p.editTextRepeatPassword.setText(repeat);
    }

    /** Main, created, logs in again with the stored user: the session must stay open. */
    private static void assertMainLoggedIn(MainActivity main) throws Exception {
        // Waits until mustLogin is false or the session is gone, so it stops whether Main's login
        // succeeds or fails; the next assertion tells which.
        waitFor(() -> !USERS.mustLogin || !USERS.isUserLogued());
        assertTrue(USERS.isUserLogued());
        assertFalse(main.isFinishing());
    }

    private static String qr(final ImageView view) throws Exception {
        waitFor(() -> view.getDrawable() != null);
        // Copies the pixels into an int array, the form RGBLuminanceSource takes, then decodes
        // them with HybridBinarizer and QRCodeReader.
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels)))).getText();
    }

    private static ContactActivity_ sendContact(int toast) throws Exception {
        // Opens a new contact screen, sends one message and waits for the given toast. The caller
        // checks whether the screen closed.
        ContactActivity_ c = Robolectric.buildActivity(ContactActivity_.class).setup().get();
        c.editTextMessage.setText("Is room 1 still free?");
        c.btnSend.performClick();
        waitForToast(Utils.getString(toast));
        return c;
    }
}
