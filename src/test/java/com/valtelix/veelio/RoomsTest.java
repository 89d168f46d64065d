/*
 * Robolectric tests that drive the room list and room detail screens through their real views and
 * listeners, after `logIn` opens a session as host or guest. Helpers build `MainActivity` and wait
 * for page 1, bind rows through the list adapter, and reach private listeners by reflection to
 * simulate scrolling and pull-to-refresh. They also obtain the detail's `GoogleMap` through its
 * asynchronous callback. Each test logs in first, because what a tap does depends on the role.
 * Assertions compare view contents with the rooms in `allMyRows` and with string resources.
 */
package com.valtelix.veelio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.request.Request;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.valtelix.veelio.controllers.UserController;
import com.valtelix.veelio.models.general.Asset;
import com.valtelix.veelio.models.room.Room;
import com.valtelix.veelio.utils.Utils;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rooms list and its paging, the tap by invitation, the room detail with its tabs and
 * map, documents and videos, and the fullscreen gallery.
 */
public class RoomsTest extends AppTest {

    /** Opens the main screen and waits for the rooms of page 1. */
    private static MainActivity main() throws Exception {
        // `setup()` takes the activity through create, start and resume. Rooms arrive
        // asynchronously, so the helper polls until page 1 has filled `allMyRows` with its four
        // rooms.
        final MainActivity main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        waitFor(() -> main.allMyRows.size() == 4);
        return main;
    }

    private static View row(MainActivity main, int position) {
        // A null `convertView` makes the adapter inflate a fresh row, so every call returns a new
        // view bound to that position; tests that pass an existing view instead exercise row
        // reuse.
        return main.myListView.getAdapter().getView(position, null, main.myListView);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Scrolls the list to its end, as the list tells its scroll listener. */
    private static void scrollToEnd(MainActivity main) {
        // `ListView` exposes no getter for its scroll listener, so the private `mOnScrollListener`
        // field of `AbsListView` is read directly.
        AbsListView.OnScrollListener listener = ReflectionHelpers.getField(main.myListView, "mOnScrollListener");
        int count = main.myListView.getCount();
        // First visible 0 with as many visible rows as the total puts the last row on screen; the
        // idle state follows, as a real list reports once the scroll settles.
        listener.onScroll(main.myListView, 0, count, count);
        listener.onScrollStateChanged(main.myListView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /**
     * Calls the listener held in the private `mListener` field of `SwipeRefreshLayout`, skipping
     * the touch gesture that would normally trigger it.
     */
    private static void pullToRefresh(MainActivity main) {
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(main.swipeRefreshLayout, "mListener")).onRefresh();
    }

    /** Taps a host's row and opens the room detail it starts, its intent parcelled as on a device. */
    private static RoomDetailActivity detail(MainActivity main, int position) throws Exception {
        row(main, position).performClick();
        return next(RoomDetailActivity_.class);
    }

    private static View listRow(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static GoogleMap map(RoomDetailActivity detail) throws Exception {
        // A one-element array lets the anonymous callback hand back the map, since a local
        // captured by it must be effectively final.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) detail.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        map[0] = googleMap;
                    }
                });
        // `getMapAsync` may deliver the map later, so the helper polls until the callback has
        // stored it.
        waitFor(() -> map[0] != null);
        return map[0];
    }

    /** A row, the footer, paging to the 404 end, pull-to-refresh, and a 401 closing the session. */
    @Test
    public void roomsListShowsRowsAndPagesToTheEnd() throws Exception {
        logIn(HOST, HOST_PASSWORD);
        // The controller is kept so the test can pause and resume the activity further down.
        ActivityController<MainActivity_> controller = Robolectric.buildActivity(MainActivity_.class).setup();
        final MainActivity main = controller.get();
        waitFor(() -> main.allMyRows.size() == 4);
        View row = row(main, 0);
        assertEquals("Piso luminoso en el centro", text(row, R.id.textName));
        assertEquals("125,000 €", text(row, R.id.textPrice));
        assertEquals("90m²  |  3 " + Utils.getString(R.string.rooms_name) + "  |  2º", text(row, R.id.textMetaData));
        // The row shows the first 100 characters plus an ellipsis, so this room's description is
        // longer than 100 characters; `substring` would throw otherwise.
        assertEquals(main.allMyRows.get(0).getDesc().substring(0, 100) + "...", text(row, R.id.textDesc));
        assertEquals("3", text(row, R.id.textImagesCount));
        // The nearest future event, 90 minutes after the backend started.
        assertTrue(text(row, R.id.btnNextEvent).matches(Utils.getString(R.string.new_visit_in) + " 1 h 2\\d min"));
        assertEquals(View.GONE, row(main, 3).findViewById(R.id.textPrice).getVisibility());
        // A reused row shows its own room's price and image count.
        View reused = main.myListView.getAdapter().getView(0, row(main, 3), main.myListView);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.textPrice).getVisibility());
        assertEquals("125,000 €", text(reused, R.id.textPrice));
        // Bound again to a room with no media and no metadata: no count, price, metadata or old image.
        ImageView thumb = row.findViewById(R.id.imageThumb);
        // The thumbnail's tag holds the Glide `Request` loading room 1's image; it is captured
        // before rebinding so its cancellation can be checked.
        Request roomOneLoad = (Request) thumb.getTag();
        main.allMyRows.get(3).getMedias().clear();
        // The model has no setter for `metadata`, so reflection clears it to reach the branch for
        // a room without metadata.
        ReflectionHelpers.setField(main.allMyRows.get(3), "metadata", null);
        // Rebinding the view of position 0 to position 3 must replace the count, hide the price
        // and metadata, and cancel the old image load.
        assertEquals("0", text(main.myListView.getAdapter().getView(3, row, main.myListView), R.id.textImagesCount));
        assertEquals(View.GONE, row.findViewById(R.id.textPrice).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.textMetaData).getVisibility());
        assertTrue(roomOneLoad.isCancelled());
        assertEquals(R.mipmap.placeholder_room, shadowOf(thumb.getDrawable()).getCreatedFromResId());

        // Back on the screen, a layout pass before page 1 comes again finds the list told of the clear.
        controller.pause().resume();
        // During layout, `ListView` compares its item count with the adapter's and throws if the
        // adapter changed without being notified; this pass surfaces that failure.
        main.myListView.layout(0, 0, 480, 800);
        waitFor(() -> main.allMyRows.size() == 4);

        // The footer is a private field; it shows while a further page is being fetched.
        final View footer = ReflectionHelpers.getField(main, "footerView");
        assertEquals(View.GONE, footer.getVisibility());
        // The first scroll to the end shows the footer while page 2 is requested; the 404 answer
        // then brings the toast, leaves four rows and hides the footer.
        scrollToEnd(main);
        assertEquals(View.VISIBLE, footer.getVisibility());
        waitForToast(Utils.getString(R.string.no_more_rooms));
        assertEquals(4, main.allMyRows.size());
        assertEquals(View.GONE, footer.getVisibility());
        // Once the end is reached, another scroll no longer shows the footer, so no further page
        // is requested.
        scrollToEnd(main);
        assertEquals(View.GONE, footer.getVisibility());

        // A refresh reloads page 1 and clears the end-of-list state, so the next scroll to the end
        // shows the footer again.
        pullToRefresh(main);
        waitFor(() -> main.allMyRows.size() == 4 && !main.swipeRefreshLayout.isRefreshing());
        scrollToEnd(main);
        assertEquals(View.VISIBLE, footer.getVisibility());
        // Pulled while page 2 is on its way: that page's answer no longer counts.
        pullToRefresh(main);
        // Waits until every dialog shown so far has closed, i.e. the second refresh has finished.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        assertEquals(4, main.allMyRows.size());
        scrollToEnd(main);
        assertEquals(View.VISIBLE, footer.getVisibility());
        // The late page-2 answer must still hide the footer once it arrives.
        waitFor(() -> footer.getVisibility() == View.GONE);

        // An unknown token makes the backend answer 401, which must show the toast and end the
        // session.
        UserController.getController().setToken("unknown");
        pullToRefresh(main);
        waitForToast(Utils.getString(R.string.unauthorized));
        assertFalse(UserController.getController().isUserLogued());
    }

    /** A host opens any room; a guest by invitation state, and the access request. */
    @Test
    public void roomTapByHostAndByInvitation() throws Exception {
        logIn(HOST, HOST_PASSWORD);
        row(main(), 1).performClick();
        // A host's tap opens the detail whatever the room's invitation state.
        assertEquals(RoomDetailActivity_.class.getName(), startedIntent().getComponent().getClassName());

        // As guest, the four rows carry different invitation states: row 0 opens the detail, rows
        // 1 and 2 only toast, and row 3 asks for access.
        logIn(GUEST, GUEST_PASSWORD);
        MainActivity main = main();
        row(main, 0).performClick();
        assertEquals("Piso luminoso en el centro", ((Room) startedIntent().getParcelableExtra("room")).getTitle());
        row(main, 1).performClick();
        assertEquals(Utils.getString(R.string.processing_invitation), lastToast());
        row(main, 2).performClick();
        assertEquals(Utils.getString(R.string.invitation_rejected), lastToast());

        View row = row(main, 3);
        row.performClick();
        // The positive button confirms the access request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast(Utils.getString(R.string.invitation_requested));
        // After the request the room's invitation becomes 1, the same state as row 1, so a second
        // tap now gives the processing toast.
        assertEquals(1, main.allMyRows.get(3).getInvitation());
        row.performClick();
        assertEquals(Utils.getString(R.string.processing_invitation), lastToast());
    }

    /** The detail of room 1 with its tabs and map; room 4 without coordinates or documents. */
    @Test
    public void roomDetailShowsRoomTabsAndMap() throws Exception {
        logIn(HOST, HOST_PASSWORD);
        MainActivity main = main();
        RoomDetailActivity detail = detail(main, 0);
        // The detail pager counts gallery images (2), while the list row showed 3 and dropped to 0
        // once medias were cleared, so the two counts come from different lists.
        assertEquals(2, detail.pagerImages.getAdapter().getCount());
        assertEquals("2", detail.textImagesCount.getText().toString());
        assertEquals("Piso luminoso en el centro", detail.textName.getText().toString());
        assertEquals(main.allMyRows.get(0).getDesc(), detail.textDesc.getText().toString());
        assertEquals("125,000 €", detail.textPrice.getText().toString());
        assertEquals("90m²  |  3 " + Utils.getString(R.string.rooms_name) + "  |  2º", detail.textMetaData.getText().toString());
        assertTrue(detail.textFeatures.getText().toString().contains(
                Utils.getString(R.string.elevator) + ": " + Utils.getString(R.string.yes) + "\n"));
        assertEquals("Calle Mayor 12, 28013 Madrid", detail.textLocation.getText().toString());
        // The title is the reference prefix, ".: " and the room's reference.
        assertEquals(Utils.getString(R.string.ref) + ".: A12", detail.getTitle().toString());

        GoogleMap map = map(detail);
        // A single circle of 1000 metres centred on the room's coordinates, with the camera on the
        // same point at zoom 14.
        assertEquals(1, map.getCircles().size());
        assertEquals(1000, map.getCircles().get(0).getRadius(), 0);
        assertEquals(new LatLng(40.4168, -3.7038), map.getCircles().get(0).getCenter());
        assertEquals(new LatLng(40.4168, -3.7038), map.getCameraPosition().target);
        assertEquals(14, map.getCameraPosition().zoom, 0);

        // The four arrays are parallel by tab index; the description tab has no list, hence the
        // null list and the unused 0 count.
        View[] panels = {detail.viewDesc, detail.viewEvents, detail.viewDocs, detail.viewVideos};
        int[] tabs = {R.id.radioDesc, R.id.radioEvents, R.id.radioDocs, R.id.radioVideos};
        ListView[] lists = {null, detail.myListViewEvents, detail.myListViewDocs, detail.myListViewVideos};
        int[] counts = {0, 4, 2, 1};
        // Walking from the last tab to the first makes every `check` change the selection and ends
        // on the description.
        for (int t = 3; t >= 0; t--) {
            detail.tabsGroup.check(tabs[t]);
            for (int p = 0; p < 4; p++) {
                assertEquals(p == t ? View.VISIBLE : View.GONE, panels[p].getVisibility());
            }
            if (lists[t] != null) {
                assertEquals(counts[t], lists[t].getCount());
            }
            // Room 1 has events, documents and videos, so the empty-list text stays hidden on
            // every tab.
            assertEquals(View.GONE, detail.emptyListView.getVisibility());
        }

        // Room 4 has no coordinates, so the detail hides the map fragment; the hiding is awaited
        // because it happens after the activity starts.
        RoomDetailActivity noMap = detail(main, 3);
        final SupportMapFragment fragment = (SupportMapFragment) noMap.getSupportFragmentManager().findFragmentById(R.id.map);
        waitFor(() -> fragment.isHidden());
        noMap.tabsGroup.check(R.id.radioDocs);
        assertEquals(View.VISIBLE, noMap.emptyListView.getVisibility());
        assertEquals(Utils.getString(R.string.no_docs), noMap.emptyListView.getText().toString());
        noMap.tabsGroup.check(R.id.radioVideos);
        assertEquals(Utils.getString(R.string.no_videos), noMap.emptyListView.getText().toString());
    }

    /** Document and video rows start ACTION_VIEW on their URL; a reused row of an asset without one, nothing. */
    @Test
    public void documentAndVideoRowsOpenTheirUrl() throws Exception {
        logIn(HOST, HOST_PASSWORD);
        // Both kinds of row start an `ACTION_VIEW` intent whose data is the asset's URL.
        RoomDetailActivity detail = detail(main(), 0);
        detail.tabsGroup.check(R.id.radioDocs);
        View doc = listRow(detail.myListViewDocs, 1);
        doc.performClick();
        Intent view = startedIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://docs.example/rooms/1/plano.pdf", view.getDataString());
        detail.tabsGroup.check(R.id.radioVideos);
        View video = listRow(detail.myListViewVideos, 0);
        video.performClick();
        assertEquals("https://videos.example/rooms/1/recorrido.mp4", startedIntent().getDataString());

        // `myRoom` is the detail's own room object, so changing its assets changes what the
        // adapters bind.
        Room room = ReflectionHelpers.getField(detail, "myRoom");
        ReflectionHelpers.setField(room.getDocuments().get(0), "urlImage", null);
        ReflectionHelpers.setField(room.getVideos().get(0), "urlImage", null);
        // The views from positions 1 and 0 are rebound to position 0, whose asset now has no URL;
        // the click must then start no activity.
        detail.myListViewDocs.getAdapter().getView(0, doc, detail.myListViewDocs).performClick();
        detail.myListViewVideos.getAdapter().getView(0, video, detail.myListViewVideos).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** The fullscreen gallery gets the detail pager's images. */
    @Test
    public void fullscreenGalleryShowsTheSameImages() throws Exception {
        logIn(HOST, HOST_PASSWORD);
        MainActivity main = main();
        RoomDetailActivity detail = detail(main, 0);
        detail.btnFullscreen.performClick();
        ImageViewGalleryActivity gallery = next(ImageViewGalleryActivity_.class);
        assertEquals(2, gallery.pagerImages.getAdapter().getCount());
        // The gallery receives the images as a parcelled list, so the comparison goes by URL and
        // position rather than by object identity.
        List<Asset> images = gallery.getIntent().getParcelableArrayListExtra("images");
        for (int i = 0; i < 2; i++) {
            assertEquals(main.allMyRows.get(0).getImageGallery().get(i).getUrlImage(), images.get(i).getUrlImage());
        }
    }
}
