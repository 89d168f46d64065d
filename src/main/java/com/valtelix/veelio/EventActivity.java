/*
 * Shows the user's upcoming events as an endlessly scrolling list that is fetched one page at a
 * time. init connects the adapter to allMyRows, adds a loading footer and a scroll listener, and
 * then loads page 1. The listener records the visible range on every scroll. When scrolling stops
 * after a downward move, isScrollCompleted asks loadRows for the next page once the last row is on
 * screen. The Retrofit callbacks share three flags with this code: isLoading blocks overlapping
 * requests, currentPage advances only after a page arrives, and stopLoading ends paging for good
 * once the server answers 404.
 */
package com.valtelix.veelio;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.valtelix.veelio.adapters.EventsAdapter;
import com.valtelix.veelio.api.EventAPI;
import com.valtelix.veelio.controllers.UserController;
import com.valtelix.veelio.models.event.EventWithRoom;
import com.valtelix.veelio.models.user.User;
import com.valtelix.veelio.utils.MyModalActivity;
import com.valtelix.veelio.utils.Utils;
import com.valtelix.veelio.utils.constants;
import com.valtelix.veelio.utils.controls.MyTextView;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import retrofit2.Call;
import retrofit2.Response;

@EActivity(R.layout.activity_events)
public class EventActivity extends MyModalActivity {
    /**
     * Backing list shared with the adapter; each page is appended here and the adapter is then
     * told to redraw.
     */
    public ArrayList<EventWithRoom> allMyRows = new ArrayList<>();

    @ViewById
    ListView myListView;

    @ViewById
    MyTextView emptyListView;

    private User myUser;
    private EventsAdapter adapter;

    /**
     * Next page to request, starting at 1; it is incremented only when a page comes back with a
     * body.
     */
    private int currentPage = 1;
    /**
     * Latest visible range from onScroll, read later by onScrollStateChanged and
     * isScrollCompleted.
     */
    private int currentFirstVisibleItem, currentVisibleItemCount;

    private View footerView;

    /**
     * True while a page request is in flight, from loadRows until either callback runs.
     */
    private Boolean isLoading = false;
    /**
     * Set once the server answers 404 for a page; after that, scrolling never triggers another
     * load.
     */
    private Boolean stopLoading = false;

    @AfterViews
    @Override
    protected void init() {
        super.init();

        myUser = UserController.getController().getUser();
        setTitle(Utils.getString(R.string.next_visits));

        // Inflate the loading spinner
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent and attachToRoot false; the list supplies the layout params
        // when the view is added as its footer.
        footerView = inflater.inflate(R.layout.item_loading, null, false);
        // Add the spinner at the end of the list
        myListView.addFooterView(footerView);

        myListView.setEmptyView(emptyListView);
        adapter = new EventsAdapter(this, R.layout.row_event, allMyRows, myUser);
        myListView.setAdapter(adapter);
        myListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int mLastFirstVisibleItem;
            private boolean mIsScrollingUp;

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // onScroll fires continuously, so it only stores the values and the load decision
                // is made once, when the scroll state changes.
                currentFirstVisibleItem = firstVisibleItem;
                currentVisibleItemCount = visibleItemCount;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Compares against the first visible row seen at the previous state change, and
                // equal positions keep the previous direction. For example, a previous value of 3
                // and a current value of 7 mean the list moved down, so mIsScrollingUp becomes
                // false.
                if (currentFirstVisibleItem > mLastFirstVisibleItem) {
                    mIsScrollingUp = false;
                } else if (currentFirstVisibleItem < mLastFirstVisibleItem) {
                    mIsScrollingUp = true;
                }

                mLastFirstVisibleItem = currentFirstVisibleItem;

                // Only a downward movement, or no movement yet, can trigger the next page, and
                // never after a 404 has set stopLoading.
                if(!mIsScrollingUp && !stopLoading)
                    isScrollCompleted();
            }
        });

        loadRows();
    }

    /**
     * Comprueba si se ha completado el scroll
     */
    private void isScrollCompleted() {
        // getCount includes the footer view. For example, with 20 rows plus the footer the count
        // is 21, so first visible 15 plus 6 visible equals 21 and the next page loads if no
        // request is running. The visibleItemCount > 0 check stops it from firing before the list
        // has laid out any rows.
        if (currentVisibleItemCount > 0 && currentFirstVisibleItem + currentVisibleItemCount == myListView.getCount() && !isLoading) {
            loadRows();
        }
    }

    /**
     * Carga los eventos de la siguiente página
     */
    private void loadRows(){
        // Set before the request starts, so scroll events during the call cannot start a second
        // one.
        isLoading = true;
        footerView.setVisibility(View.VISIBLE);

        final KProgressHUD hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .show();

        EventAPI service = Utils.getRetroFitBuilder().create(EventAPI.class);
        // The server is asked for page currentPage with ITEMS_PER_PAGE rows.
        Call<List<EventWithRoom>> call = service.getEvents(UserController.getController().getAuthorizationBearer(), currentPage, constants.ITEMS_PER_PAGE);
        call.enqueue(new retrofit2.Callback<List<EventWithRoom>>() {

            @Override
            public void onResponse(Call<List<EventWithRoom>> call, Response<List<EventWithRoom>> response) {
                hud.dismiss();
                // Cleared in both callbacks, so a failed page can be retried by scrolling again;
                // currentPage is unchanged on failure, so the same page is requested.
                isLoading = false;
                footerView.setVisibility(View.GONE);

                if (response.isSuccessful()) {
                    if(response.body()!=null) {
                        allMyRows.addAll(response.body());
                        adapter.notifyDataSetChanged();
                        // Advanced only after the rows are added, so the next load asks for the
                        // following page.
                        currentPage++;
                    }

                } else {
                    switch(response.code()){
                        case 401:
                            Utils.showToast(MyApplication.getAppContext(), getResources().getString(R.string.unauthorized));
                            break;

                        case 404:
                            // A 404 is treated as the end of the list: paging stops and the user
                            // is told there are no more events.
                            stopLoading = true;
                            Utils.showToast(EventActivity.this, Utils.getString(R.string.no_more_events));
                            break;

                        default:
                            Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.general_error));
                            break;
                    }
                }
            }

            @Override
            public void onFailure(Call<List<EventWithRoom>> call, Throwable t) {
                hud.dismiss();
                isLoading = false;
                footerView.setVisibility(View.GONE);
                Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.general_error));
            }
        });
    }
}
