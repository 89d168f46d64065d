/*
 * Runs the live visit screen for a host and a guest inside one JVM, each an EventDetailActivity
 * built from an event fetched through the API after its own login. Each controller opened is kept
 * in opened, so disconnect() can end every activity's OpenTok session and any running Glass
 * service after the test. Progress is followed by polling status texts, user counts and chat
 * counts with waitFor(), which also drains the main looper between checks. The Glass tests act as
 * the Glass over a real local TCP socket, exchanging lines split by the pipe character.
 */
package com.valtelix.veelio;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtelix.veelio.api.EventAPI;
import com.valtelix.veelio.controllers.UserController;
import com.valtelix.veelio.models.event.EventWithRoom;
import com.valtelix.veelio.services.GoogleGlassService;
import com.valtelix.veelio.utils.OpenTokHelper;
import com.valtelix.veelio.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The live visit screen, a host and a guest in one process over the OpenTok stand-in.
 */
public class LiveVisitTest extends AppTest {

    /**
     * Controllers in opening order; index 0 is the first screen opened, which the landscape test
     * rotates.
     */
    private final List<ActivityController<EventDetailActivity_>> opened = new ArrayList<>();

    /** Logs the user in and gets event 1 with its room from the events list, under the given id. */
    private static EventWithRoom event(String email, String password, long id) throws Exception {
        // Event 1 is looked up in the first page of up to 25 events and then given the requested
        // id, so an id the backend does not know (99) still travels with a real room.
        logIn(email, password);
        EventWithRoom event = null;
        for (EventWithRoom e : Utils.getRetroFitBuilder().create(EventAPI.class)
                .getEvents(UserController.getController().getAuthorizationBearer(), 1, 25).execute().body())
            if (e.getId() == 1L) event = e;
        event.setId(id);
        return event;
    }

    /** Opens the visit screen as the events list does. */
    private EventDetailActivity_ open(EventWithRoom event) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventDetailActivity_.class)
                .putExtra("event", event).putExtra("room", event.getRoom());
        // The controller is kept for rotation and for teardown.
        opened.add(Robolectric.buildActivity(EventDetailActivity_.class, intent).setup());
        return opened.get(opened.size() - 1).get();
    }

    private EventDetailActivity_ open(String email, String password, long id) throws Exception {
        return open(event(email, password, id));
    }

    /** A host who pressed Play and a guest who joined, both seeing the stream. */
    private EventDetailActivity_[] live() throws Exception {
        // The host must create the stream first; the guest then connects and the host's count
        // reaches two.
        EventDetailActivity_ host = open(HOST, HOST_PASSWORD, 1);
        host.btnPlay.performClick();
        waitForText(host.textStatus, Utils.getString(R.string.stream_created));
        EventDetailActivity_ guest = open(GUEST, GUEST_PASSWORD, 1);
        waitForText(guest.textStatus, Utils.getString(R.string.connected_to_stream));
        waitForText(host.textUsersCount, "2");
        return new EventDetailActivity_[]{host, guest};
    }

    private static Object field(Object owner, String name) throws Exception {
        // Fields are looked up on EventDetailActivity, the class that declares them, since
        // getDeclaredField does not search superclasses of the generated subclass.
        Field f = EventDetailActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static void waitForText(TextView view, String text) throws Exception {
        waitFor(() -> text.equals(view.getText().toString()));
    }

    private static int resId(android.graphics.drawable.Drawable d) {
        // The resource id Robolectric recorded for the drawable, used to tell the arrow and bubble
        // styles apart.
        return shadowOf(d).getCreatedFromResId();
    }

    /** Row i of the chat as the list shows it. */
    private static View row(EventDetailActivity_ a, int i) {
        return a.myListViewMessages.getAdapter().getView(i, null, a.myListViewMessages);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String line(BufferedReader in) throws Exception {
        // Polls ready() while draining the main looper, so readLine() is only called once data has
        // arrived.
        waitFor(in::ready);
        return in.readLine();
    }

    /** The Glass's side: a TCP client on port 5200, once the service listens. */
    private static Socket glass() throws Exception {
        // Retries refused connections every 50 ms for up to 10 s, until the service listens; any
        // other error ends at once.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                return new Socket("127.0.0.1", GoogleGlassService.SOCKET_PORT_MESSAGES);
            } catch (ConnectException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(50);
            }
        }
    }

    private static void acceptGlass(EventDetailActivity_ host) {
        // Tapping Glass asks first; the positive button is what the Glass tests expect to move the
        // video mode to 101, and idling runs what it posts.
        host.btnGoogleGlass.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stand-in's sessions and the Glass port outlive a test: close them. */
    @After
    public void disconnect() throws Exception {
        // Ends each opened session and stops a running Glass service so the fixed port is free for
        // the next test.
        for (ActivityController<EventDetailActivity_> c : opened) {
            ((OpenTokHelper) field(c.get(), "openTokHelper")).disconnect();
            GoogleGlassService glass = (GoogleGlassService) field(c.get(), "googleGlassService");
            if (glass != null && glass.isRunning()) glass.stop();
        }
    }

    @Test
    public void hostStartsAndGuestJoinsTheStream() throws Exception {
        EventDetailActivity_ host = open(HOST, HOST_PASSWORD, 1);
        // The Glass button stays hidden until the stream exists, and the host alone counts one.
        assertEquals(View.GONE, host.btnGoogleGlass.getVisibility());
        host.btnPlay.performClick();
        waitForText(host.textStatus, Utils.getString(R.string.stream_created));
        assertEquals(View.VISIBLE, host.btnGoogleGlass.getVisibility());
        assertEquals("1", host.textUsersCount.getText().toString());

        EventDetailActivity_ guest = open(GUEST, GUEST_PASSWORD, 1);
        waitForText(guest.textStatus, Utils.getString(R.string.connected_to_stream));
        waitForText(host.textUsersCount, "2");
        assertEquals("2", guest.textUsersCount.getText().toString());
    }

    @Test
    public void guestJoinErrors() throws Exception {
        // Opening as guest before any host started event 1 gives session_not_started, id 99 gives
        // event_not_found, and a token the backend rejects gives unauthorized.
        open(GUEST, GUEST_PASSWORD, 1);
        waitForToast(Utils.getString(R.string.session_not_started));
        open(GUEST, GUEST_PASSWORD, 99);
        waitForToast(Utils.getString(R.string.event_not_found));
        EventWithRoom event = event(GUEST, GUEST_PASSWORD, 1);
        UserController.getController().setToken("stale");
        open(event);
        waitForToast(Utils.getString(R.string.unauthorized));
    }

    @Test
    public void chatShowsMyAndTheirRowsHostInHostColours() throws Exception {
        // Sending before any connection only toasts error_ot_no_connected.
        open(HOST, HOST_PASSWORD, 1).btnSend.performClick();
        assertEquals(Utils.getString(R.string.error_ot_no_connected), lastToast());

        EventDetailActivity_[] both = live();
        EventDetailActivity_ host = both[0], guest = both[1];
        host.editTextMessage.setText("hola");
        // A blank message is not sent and the padded one arrives trimmed, so each list ends with
        // two rows: the guest's, then the host's.
        guest.editTextMessage.setText("   ");
        guest.btnSend.performClick();
        guest.editTextMessage.setText("  buenos días ");
        // The chat time is taken before and after sending, so the check passes even if the minute
        // turns in between.
        String before = Utils.getTextTimeChatFrom(new Date());
        guest.btnSend.performClick();
        host.btnSend.performClick();
        waitFor(() -> host.myListViewMessages.getCount() == 2 && guest.myListViewMessages.getCount() == 2);
        String after = Utils.getTextTimeChatFrom(new Date());

        // In the guest's list row 0 is its own message, with a right arrow and grey bubble; in the
        // host's list it is the other's, with the sender's name and a left arrow.
        View mine = row(guest, 0), theirs = row(host, 0);
        assertEquals("buenos días", text(mine, R.id.textMessage));
        assertEquals("Luis Martín", text(theirs, R.id.textName));
        assertEquals(R.mipmap.disclosure_chat_right, resId(((ImageView) mine.findViewById(R.id.imageDisclosure)).getDrawable()));
        assertEquals(R.mipmap.disclosure_chat_left, resId(((ImageView) theirs.findViewById(R.id.imageDisclosure)).getDrawable()));
        assertEquals(R.drawable.my_edittext_gray_border, resId(mine.findViewById(R.id.viewBubble).getBackground()));
        String time = text(mine, R.id.textDate);
        assertTrue(time.equals(before) || time.equals(after));

        // The host's message uses host styles: left host arrow, primary-colour bubble and white
        // text for the guest, and the right host arrow in the host's own list.
        View hostRow = row(guest, 1);
        assertEquals("hola", text(hostRow, R.id.textMessage));
        assertEquals(R.mipmap.disclosure_chat_left_host, resId(((ImageView) hostRow.findViewById(R.id.imageDisclosure)).getDrawable()));
        assertEquals(R.drawable.my_edittext_primary_color, resId(hostRow.findViewById(R.id.viewBubble).getBackground()));
        assertEquals(Color.WHITE, ((TextView) hostRow.findViewById(R.id.textMessage)).getCurrentTextColor());
        assertEquals(R.mipmap.disclosure_chat_right_host, resId(((ImageView) row(host, 1).findViewById(R.id.imageDisclosure)).getDrawable()));
    }

    @Test
    public void hostStopEndsTheVisitExitWaitsForTheDisconnectLandscapeHidesTheChat() throws Exception {
        EventDetailActivity_[] both = live();
        EventDetailActivity_ host = both[0], guest = both[1];
        // Landscape hides the bottom chat area and portrait shows it again; the same activity
        // object survives both changes.
        RuntimeEnvironment.setQualifiers("+land");
        opened.get(0).configurationChange();
        assertEquals(View.GONE, host.viewBottom.getVisibility());
        RuntimeEnvironment.setQualifiers("+port");
        opened.get(0).configurationChange();
        assertEquals(View.VISIBLE, host.viewBottom.getVisibility());
        assertEquals(host, opened.get(0).get());

        // The host's Stop ends the visit for the guest, disconnects the host and shows Play again,
        // and the guest then counts only itself.
        host.btnStop.performClick();
        waitForText(guest.textStatus, Utils.getString(R.string.end_transmission));
        waitForText(host.textStatus, Utils.getString(R.string.disconnected));
        waitForText(guest.textUsersCount, "1");
        assertEquals(View.VISIBLE, host.btnPlay.getVisibility());

        // The guest's Exit finishes only after its disconnect completes; the host, already
        // disconnected, finishes at once.
        guest.btnExit.performClick();
        assertFalse(guest.isFinishing());
        waitFor(guest::isFinishing);
        host.btnExit.performClick();
        assertTrue(host.isFinishing());
    }

    @Test
    public void guestStopThenPlayCountsTwoAgain() throws Exception {
        EventDetailActivity_ guest = live()[1];
        // A guest who stops and plays again reconnects and counts two again.
        guest.btnStop.performClick();
        waitForText(guest.textStatus, Utils.getString(R.string.disconnected));
        guest.btnPlay.performClick();
        waitForText(guest.textStatus, Utils.getString(R.string.connected_to_stream));
        assertEquals("2", guest.textUsersCount.getText().toString());
    }

    /** A guest's END command ends the visit for no one, nor does a guest's Exit. */
    @Test
    public void guestExitLeavesTheHostStreaming() throws Exception {
        EventDetailActivity_[] both = live();
        EventDetailActivity_ host = both[0], guest = both[1];
        ((OpenTokHelper) field(guest, "openTokHelper")).sendCommand("END");
        // A message sent after the END command still reaches both lists, so the session goes on.
        guest.editTextMessage.setText("hola");
        guest.btnSend.performClick();
        waitFor(() -> host.myListViewMessages.getCount() == 1 && guest.myListViewMessages.getCount() == 1);
        assertEquals(Utils.getString(R.string.stream_created), host.textStatus.getText().toString());
        assertEquals(Utils.getString(R.string.connected_to_stream), guest.textStatus.getText().toString());
        guest.btnExit.performClick();
        waitFor(guest::isFinishing);
        waitForText(host.textUsersCount, "1");
        assertEquals(Utils.getString(R.string.stream_created), host.textStatus.getText().toString());
    }

    /** With the Glass port already taken, the service stops and the host is back on the camera. */
    @Test
    public void glassPortInUseStopsTheService() throws Exception {
        // Holding the port first makes the service's own bind fail; try-with-resources frees it at
        // the end.
        try (ServerSocket taken = new ServerSocket(GoogleGlassService.SOCKET_PORT_MESSAGES)) {
            EventDetailActivity_ host = open(HOST, HOST_PASSWORD, 1);
            host.btnPlay.performClick();
            waitForText(host.textStatus, Utils.getString(R.string.stream_created));
            acceptGlass(host);
            GoogleGlassService glass = (GoogleGlassService) field(host, "googleGlassService");
            waitFor(() -> !glass.isRunning());
            waitForText(host.textStatus, Utils.getString(R.string.stream_created));
        }
    }

    @Test
    public void glassGetsTheEventChatAndCountsAndEndsBackToTheCamera() throws Exception {
        EventDetailActivity_ host = open(HOST, HOST_PASSWORD, 1);
        host.btnPlay.performClick();
        waitForText(host.textStatus, Utils.getString(R.string.stream_created));
        OpenTokHelper video = (OpenTokHelper) field(host, "openTokHelper");
        acceptGlass(host);
        // Accepting Glass sets video mode 101; the Glass's END returns it to 100.
        assertEquals(101, video.getVideoMode());
        try (Socket socket = glass()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            // After READY the service sends one EVENT line with its fields split by pipes; START
            // then switches the host to transmitting.
            out.println("READY");
            assertEquals("EVENT|Visita guiada|Piso luminoso en el centro|Calle Mayor 12, 28013 Madrid|session-room1-visit1", line(in));
            out.println("START");
            waitForText(host.textStatus, Utils.getString(R.string.transmitting_google_glass));

            EventDetailActivity_ guest = open(GUEST, GUEST_PASSWORD, 1);
            // A guest joining makes the service send USERS|2, and the guest's chat message follows
            // as MESSAGE with text and sender.
            assertEquals("USERS|2", line(in));
            guest.editTextMessage.setText("hola");
            guest.btnSend.performClick();
            // the service writes in the platform's charset (UTF-8 on Android, the JVM's default here)
            assertEquals(new String("MESSAGE|hola|Luis Martín".getBytes()), line(in));
            out.println("END");
            waitFor(() -> video.getVideoMode() == 100);
        }
        Thread.sleep(1000); // the service's reading thread ends after its 500 ms sleep
        // A second acceptance works once the first connection is over; closing the socket without
        // END also brings the mode back to 100.
        acceptGlass(host);
        assertEquals(101, video.getVideoMode());
        glass().close();
        waitFor(() -> video.getVideoMode() == 100);
        // Finally the port must refuse connections, showing the service's server socket is closed.
        waitFor(() -> {
            try (Socket again = new Socket("127.0.0.1", GoogleGlassService.SOCKET_PORT_MESSAGES)) {
                return false;
            } catch (ConnectException closed) {
                return true;
            }
        });
    }
}
