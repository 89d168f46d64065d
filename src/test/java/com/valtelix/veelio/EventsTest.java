/*
 * Exercises the events list, the event form for creating and editing, and the visitor picker,
 * against the backend each test starts. Screens are built as Robolectric activities; when the app
 * starts another screen, next() builds it from the parcelled intent, and when that screen
 * finishes, deliver() hands its result code and intent back to the caller. Event rows are looked
 * up through the adapter by event id via index(), so assertions do not depend on list order. Rooms
 * and events are fetched through the same Retrofit APIs the app uses, with the session opened by
 * logIn().
 */
package com.valtelix.veelio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;

import com.valtelix.veelio.api.EventAPI;
import com.valtelix.veelio.api.RoomAPI;
import com.valtelix.veelio.controllers.UserController;
import com.valtelix.veelio.models.event.EventWithRoom;
import com.valtelix.veelio.models.user.User;
import com.valtelix.veelio.utils.Utils;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Locale;

import backend.StubBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Events list, create event, edit/delete event, visitor selector. */
public class EventsTest extends AppTest {

    /** Paging (a failure doesn't block the next page, 404 ends it), rows, button by role and invitation. */
    @Test
    public void eventsListPagesAndRowButtons() throws Exception {
        logIn(GUEST, GUEST_PASSWORD);
        final EventActivity events = Robolectric.buildActivity(EventActivity_.class).setup().get();
        ListView list = events.findViewById(R.id.myListView);
        // Nine rows is the guest's first page; the lambda is re-checked after each main-looper
        // idle.
        waitFor(() -> events.allMyRows.size() == 9);

        // The URL is kept before stopping so the backend can be restarted on the same port below.
        String url = backend.baseUrl();
        backend.stop();
        System.setProperty("api.base.url", url);
        // A scroll while the backend is down gives the general-error toast; after the restart and
        // a new login, the next scroll gets no_more_events, so the failed page did not stop later
        // requests.
        scroll(list);
        waitForToast(Utils.getString(R.string.general_error));
        backend = StubBackend.start(URI.create(url).getPort());
        // The guest logs in again against the restarted backend before the next page is asked for.
        logIn(GUEST, GUEST_PASSWORD);
        scroll(list);
        waitForToast(Utils.getString(R.string.no_more_events));

        View row = eventRow(events, list, 1);
        EventWithRoom event = events.allMyRows.get(index(events, 1));
        // Date and hour are checked with the same patterns in a Spanish locale, so the test holds
        // whatever date the event has.
        Locale es = new Locale("es", "ES");
        assertEquals("Visita guiada", text(row, R.id.textName));
        assertEquals(new SimpleDateFormat("dd MMM", es).format(event.getScheduledDate()), text(row, R.id.textDate));
        assertEquals(new SimpleDateFormat("HH:mm", es).format(event.getScheduledDate()), text(row, R.id.textHour));
        // Event 1 offers the guest the assist button, and tapping it starts EventDetailActivity.
        assertEquals(Utils.getString(R.string.assist), text(row, R.id.btnEvent));
        row.findViewById(R.id.btnEvent).performClick();
        assertEquals(EventDetailActivity_.class.getName(), startedIntent().getComponent().getClassName());

        // Event 2 toasts that the invitation is being processed; event 4, after setInvitation(3)
        // on its row, toasts that it was rejected. Both toasts are read at once, without waiting.
        eventRow(events, list, 2).findViewById(R.id.btnEvent).performClick();
        assertEquals(Utils.getString(R.string.processing_invitation), lastToast());
        events.allMyRows.get(index(events, 4)).setInvitation(3);
        eventRow(events, list, 4).findViewById(R.id.btnEvent).performClick();
        assertEquals(Utils.getString(R.string.invitation_rejected), lastToast());
        // Event 3 asks first; confirming requests an invitation from the backend, toasts on
        // success and finishes the list.
        eventRow(events, list, 3).findViewById(R.id.btnEvent).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast(Utils.getString(R.string.invitation_requested));
        assertTrue(events.isFinishing());

        // As host, the same event 3 shows start_event instead and opens EventDetailActivity.
        logIn(HOST, HOST_PASSWORD);
        final EventActivity host = Robolectric.buildActivity(EventActivity_.class).setup().get();
        waitFor(() -> host.allMyRows.size() == 9);
        row = eventRow(host, (ListView) host.findViewById(R.id.myListView), 3);
        assertEquals(Utils.getString(R.string.start_event), text(row, R.id.btnEvent));
        row.findViewById(R.id.btnEvent).performClick();
        assertEquals(EventDetailActivity_.class.getName(), startedIntent().getComponent().getClassName());
    }

    /** From room detail, pickers, visitors added and removed, empty fields, created event in the Events tab. */
    @Test
    public void createEventFromRoomDetail() throws Exception {
        logIn(HOST, HOST_PASSWORD);
        // Room 0 of the host's first page, opened as a modal room detail.
        RoomDetailActivity detail = roomDetail(0);
        detail.findViewById(R.id.btnNewEvent).performClick();
        EventCreationActivity form = next(EventCreationActivity_.class);
        // Saving an empty form is refused with the empty-fields toast.
        form.findViewById(R.id.btnSave).performClick();
        assertEquals(Utils.getString(R.string.empty_fields), lastToast());

        VisitorSelector_ selector = selector(form);
        // The picker offers two visitors at first and one after a pick, so a visitor already on
        // the form is left out.
        assertEquals(2, ((ListView) selector.findViewById(R.id.myListView)).getCount());
        pick(form, selector, 0);
        selector = selector(form);
        assertEquals(1, ((ListView) selector.findViewById(R.id.myListView)).getCount());
        pick(form, selector, 0);
        LinearLayout visitors = form.findViewById(R.id.viewVisitors);
        assertEquals(2, visitors.getChildCount());
        // Removing the first visitor leaves the second picked one as the only child.
        visitors.getChildAt(0).findViewById(R.id.btnRemove).performClick();
        assertEquals(1, visitors.getChildCount());
        assertEquals("Marta Ruiz", text(visitors.getChildAt(0), R.id.editVisitor));

        ((EditText) form.findViewById(R.id.editTextName)).setText("Visita nueva");
        form.findViewById(R.id.btnDate).performClick();
        // The date button shows its dialog through the fragment manager; idling the looper lets
        // the pending transaction run so findFragmentByTag can find it.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog date = (DatePickerDialog) form.getFragmentManager().findFragmentByTag("DATEPICKER_EVENT_DATE");
        // Months are zero-based here: 2030, 2, 5 is shown as 05/03/2030, that is 5 March in
        // dd/MM/yyyy.
        date.onDayOfMonthSelected(2030, 2, 5);
        date.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
        assertEquals("05/03/2030", text(form, R.id.editTextDate));
        form.findViewById(R.id.btnTime).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) form.getFragmentManager().findFragmentByTag("DATEPICKER_EVENT_TIME");
        ((RadialPickerLayout) time.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.time_picker)).setTime(new Timepoint(9, 5));
        // The time is set on the radial layout before OK, so 9:05 is shown as 09:05 with a
        // two-digit hour.
        time.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
        assertEquals("09:05", text(form, R.id.editTextTime));

        form.findViewById(R.id.btnSave).performClick();
        // Saving waits for the backend and finishes the form; deliver() passes its result to the
        // room detail, whose Events tab then has the new event as its fifth row (index 4).
        waitFor(form::isFinishing);
        deliver(detail, form);
        detail.findViewById(R.id.radioEvents).performClick();
        ListView list = detail.findViewById(R.id.myListViewEvents);
        // Room 0 starts with four events, so five rows means the new one was added, not put in
        // place of another.
        assertEquals(5, list.getCount());
        assertEquals("Visita nueva", text(list.getAdapter().getView(4, null, list), R.id.textName));
        assertEquals("09:05", text(list.getAdapter().getView(4, null, list), R.id.textHour));
    }

    /** Edit form filled in, update (104), a second edit, delete after the question (105), 404 on edit, the room's users offered. */
    @Test
    public void editAndDeleteEventFromEventsTab() throws Exception {
        logIn(HOST, HOST_PASSWORD);
        RoomDetailActivity detail = roomDetail(0);
        detail.findViewById(R.id.radioEvents).performClick();
        ListView list = detail.findViewById(R.id.myListViewEvents);

        // edit() opens the form for row 0 of the Events tab; it is filled from that event, with
        // date and time in dd/MM/yyyy and HH:mm shape.
        EventCreationActivity form = edit(list);
        assertEquals("Visita guiada", text(form, R.id.editTextName));
        assertTrue(text(form, R.id.editTextDate).matches("\\d\\d/\\d\\d/\\d{4}"));
        assertTrue(text(form, R.id.editTextTime).matches("\\d\\d:\\d\\d"));
        LinearLayout visitors = form.findViewById(R.id.viewVisitors);
        assertEquals("Luis Martín", text(visitors.getChildAt(1), R.id.editVisitor));
        ((EditText) form.findViewById(R.id.editTextName)).setText("Visita cambiada");
        form.findViewById(R.id.btnSave).performClick();
        waitFor(form::isFinishing);
        // 104 is the result code after an update; once delivered, row 0 shows the new name.
        assertEquals(104, shadowOf(form).getResultCode());
        deliver(detail, form);
        assertEquals("Visita cambiada", text(list.getAdapter().getView(0, null, list), R.id.textName));

        form = edit(list);
        // Delete asks first; after the backend deletes, the event_deleted toast shows and, once
        // delivered, three rows remain with the next event first.
        form.findViewById(R.id.btnDeleteEvent).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast(Utils.getString(R.string.event_deleted));
        deliver(detail, form);
        assertEquals(3, list.getCount());
        assertEquals("Visita de tarde", text(list.getAdapter().getView(0, null, list), R.id.textName));

        form = edit(list);
        // Event 2 is deleted straight through the API while its form is open, so saving it gets
        // the room_not_found toast and the form stays open.
        Utils.getRetroFitBuilder().create(EventAPI.class).deleteEvent("event/2/delete",
                UserController.getController().getAuthorizationBearer()).execute();
        form.findViewById(R.id.btnSave).performClick();
        waitForToast(Utils.getString(R.string.room_not_found));
        assertFalse(form.isFinishing());

        // In a room whose only other user is Luis, the edit form offers him alone.
        detail = roomDetail(1);
        detail.findViewById(R.id.radioEvents).performClick();
        ListView selector = selector(edit((ListView) detail.findViewById(R.id.myListViewEvents))).findViewById(R.id.myListView);
        // The picker opened from this room's edit form has exactly one candidate.
        assertEquals(1, selector.getCount());
        assertEquals("Luis Martín", text(selector.getAdapter().getView(0, null, selector), R.id.textTitle));
    }

    /** The selector (from a room with no other users): company guests, search by name or email, tap returns. */
    @Test
    public void visitorSelectorSearchesAndReturnsTheTappedVisitor() throws Exception {
        logIn(HOST, HOST_PASSWORD);
        RoomDetailActivity detail = roomDetail(3);
        detail.findViewById(R.id.btnNewEvent).performClick();
        EventCreationActivity form = next(EventCreationActivity_.class);
        VisitorSelector_ selector = selector(form);
        ListView list = selector.findViewById(R.id.myListView);
        // Two candidates at first; filtering follows each setText, and a full name or an email
        // fragment narrows them to one.
        assertEquals(2, list.getCount());
        EditText search = selector.findViewById(R.id.editSearch);
        search.setText("Marta Ruiz");
        assertEquals(1, list.getCount());
        assertEquals("Marta Ruiz", text(list.getAdapter().getView(0, null, list), R.id.textTitle));
        search.setText("guest@mail");
        assertEquals(1, list.getCount());
        // Tapping a row sets RESULT_OK with the chosen User under the visitor extra; the result is
        // read here rather than delivered to the form.
        list.getAdapter().getView(0, null, list).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        User visitor = shadowOf(selector).getResultIntent().getParcelableExtra("visitor");
        assertEquals("guest@mail.example", visitor.getEmail());

        // On a new event the delete button only closes the form.
        form.findViewById(R.id.btnDeleteEvent).performClick();
        assertTrue(form.isFinishing());
    }

    private RoomDetailActivity roomDetail(int index) throws Exception {
        // Fetches the host's first page of rooms (page 1, 25 per page) and opens the one at index
        // with the room and isModal=true in the intent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RoomDetailActivity_.class)
                .putExtra("room", Utils.getRetroFitBuilder().create(RoomAPI.class)
                        .getRooms(UserController.getController().getAuthorizationBearer(), 1, 25).execute().body().get(index))
                .putExtra("isModal", true);
        return Robolectric.buildActivity(RoomDetailActivity_.class, intent).setup().get();
    }

    /** A fling to the end of the list: the list reports the scroll and its stop to the app. */
    private static void scroll(ListView list) {
        // Scrolls 5000 px over 100 ms, then lets one second of main-looper time pass so the scroll
        // runs out and the list settles.
        list.smoothScrollBy(5000, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static int index(EventActivity events, long id) {
        // The loop has no bound: an id not in the rows ends with the list's
        // IndexOutOfBoundsException rather than a return.
        for (int i = 0; ; i++) {
            if (events.allMyRows.get(i).getId() == id) {
                return i;
            }
        }
    }

    private static View eventRow(EventActivity events, ListView list, long id) {
        // Builds a new row view from the adapter for the event with that id, instead of finding a
        // child of the list.
        return list.getAdapter().getView(index(events, id), null, list);
    }

    private static EventCreationActivity edit(ListView list) throws Exception {
        // Taps edit on row 0 of a room's Events tab and builds the form the app starts.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnEdit).performClick();
        return next(EventCreationActivity_.class);
    }

    private static VisitorSelector_ selector(EventCreationActivity form) throws Exception {
        // Taps add visitor and builds the selector the form starts.
        form.findViewById(R.id.btnAddVisitor).performClick();
        return next(VisitorSelector_.class);
    }

    private static void pick(EventCreationActivity form, VisitorSelector_ selector, int row) {
        ListView list = selector.findViewById(R.id.myListView);
        // Taps a row of the selector, then hands its result to the form, which adds that visitor.
        list.getAdapter().getView(row, null, list).performClick();
        deliver(form, selector);
    }

    /** The device's part when the callee closes: its result goes to the caller. */
    private static void deliver(Activity caller, Activity callee) {
        // The callee must already be finishing; its starting intent tells Robolectric which
        // startActivityForResult call the result answers.
        assertTrue(callee.isFinishing());
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        // Searches the activity's whole window, so any view of the screen can be read by id.
        return text(activity.getWindow().getDecorView(), id);
    }
}
