/*
 * Shows the signed-in user's rooms in a paged list under a navigation drawer. More pages load from
 * the room service when the user scrolls to the bottom, and pulling down reloads from the first
 * page. init runs once to wire the list, the footer, the scroll and refresh listeners and the
 * permission request. Each onResume resets paging and calls initViewController, which may re-login
 * with the stored user and then rebuilds the drawer and header before loadRows fetches page 1.
 * loadRows, reloadRows, onResume and the scroll listener share currentPage, isLoading, stopLoading
 * and roomsCall, which decide when another page may be requested.
 */
package com.valtelix.veelio;

import android.Manifest;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.kishan.askpermission.AskPermission;
import com.kishan.askpermission.ErrorCallback;
import com.kishan.askpermission.PermissionCallback;
import com.kishan.askpermission.PermissionInterface;
import com.valtelix.veelio.adapters.RoomsAdapter;
import com.valtelix.veelio.api.RoomAPI;
import com.valtelix.veelio.api.UserAPI;
import com.valtelix.veelio.controllers.UserController;
import com.valtelix.veelio.models.dashboard.DashboardItem;
import com.valtelix.veelio.models.room.Room;
import com.valtelix.veelio.models.user.User;
import com.valtelix.veelio.utils.CustomTypefaceSpan;
import com.valtelix.veelio.utils.Utils;
import com.valtelix.veelio.utils.constants;
import com.valtelix.veelio.utils.controls.MyButton;
import com.valtelix.veelio.utils.controls.MyTextView;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@EActivity(R.layout.activity_main)
public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, PermissionCallback, ErrorCallback {

    @ViewById
    SwipeRefreshLayout swipeRefreshLayout;
    @ViewById
    DrawerLayout drawerLayout;
    @ViewById
    Toolbar toolbar;
    @ViewById
    NavigationView navigationView;
    @ViewById
    ListView myListView;
    @ViewById
    MyButton btnNotifications;
    @ViewById
    MyButton btnEvents;
    @ViewById
    MyTextView emptyListView;
    /**
     * Last values reported by onScroll; the scroll-state callback and isScrollCompleted read them,
     * so they describe the list as of the most recent scroll event.
     */
    private int currentFirstVisibleItem;
    private int currentVisibleItemCount;

    /**
     * Taken from UserController in init and replaced by the token of a successful re-login in
     * initViewController.
     */
    private String userToken = "";
    private KProgressHUD hud = null;
    /**
     * Rebuilt by initMenu from the drawer items each time configureMenu runs.
     */
    private ArrayList<DashboardItem> myDashboard = new ArrayList<>();
    public Menu mainMenu;

    /**
     * The same list instance is handed to the adapter, so adding or clearing here and calling
     * notifyDataSetChanged is how the screen is updated.
     */
    public ArrayList<Room> allMyRows = new ArrayList<>();
    private RoomsAdapter adapter;
    /**
     * One-based page to request next; it rises only after a successful response with a body, and
     * onResume and reloadRows reset it. For example, after pages 1 and 2 have arrived it holds 3.
     */
    private int currentPage = 1;
    /**
     * True from the start of loadRows until its response or a non-cancelled failure; while set,
     * isScrollCompleted starts no second request.
     */
    private Boolean isLoading = false;
    /**
     * Set when the service answers 404, which ends paging; the scroll listener then stops checking
     * for the bottom until a reset clears it.
     */
    private Boolean stopLoading = false;
    private View footerView;
    private User myUser;
    /**
     * The most recent page request, kept so a reset can cancel it before starting again from page
     * 1.
     */
    private Call<List<Room>> roomsCall;

    @AfterViews
    protected void init() {
        setSupportActionBar(toolbar);
        // The action bar shows a custom layout. The default title is blanked below so only the
        // custom view is visible.
        getSupportActionBar().setCustomView(R.layout.custom_home_action_bar);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        setTitle("");

        // With mustLogin set, initViewController sends a login request with the stored user
        // instead of going straight to the dashboard.
        UserController.getController().mustLogin = true;
        if(UserController.getController().getToken() != null) {
            userToken = UserController.getController().getToken();
        }
        myUser = UserController.getController().getUser();

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and added before setAdapter, which older ListView versions
        // require for footers. It is visible only while a page is loading.
        footerView = inflater.inflate(R.layout.item_loading, null, false);
        myListView.addFooterView(footerView);

        myListView.setEmptyView(emptyListView);
        // The adapter receives the user as it is at init time; later header refreshes do not pass
        // a new user to it.
        adapter = new RoomsAdapter(this, R.layout.row_room, allMyRows, UserController.getController().getUser());
        myListView.setAdapter(adapter);

        myListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int mLastFirstVisibleItem;
            private boolean mIsScrollingUp;

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                currentFirstVisibleItem = firstVisibleItem;
                currentVisibleItemCount = visibleItemCount;

                // Top edge of the first child view, or 0 when there are no children. If the first
                // row is scrolled 10 pixels up this is -10.
                int topRowVerticalPosition =
                        (myListView == null || myListView.getChildCount() == 0) ?
                                0 : myListView.getChildAt(0).getTop();
                // Pull-to-refresh is allowed only when the list is fully at its top, so the
                // gesture does not steal an upward scroll in the middle of the list.
                swipeRefreshLayout.setEnabled((firstVisibleItem == 0) && topRowVerticalPosition >= 0);
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Direction is taken from how the first visible position changed since the last
                // state change; an equal position keeps the previous direction.
                if (currentFirstVisibleItem > mLastFirstVisibleItem) {
                    mIsScrollingUp = false;
                } else if (currentFirstVisibleItem < mLastFirstVisibleItem) {
                    mIsScrollingUp = true;
                }
                mLastFirstVisibleItem = currentFirstVisibleItem;

                // mIsScrollingUp starts false, so the first scroll can already trigger a page
                // load.
                if (!mIsScrollingUp && !stopLoading)
                    isScrollCompleted();
            }
        });

        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadRows();
            }
        });

        // Asks for camera, microphone and storage access with request code 100. The callbacks at
        // the end of the class do nothing with the result.
        new AskPermission.Builder(this)
                .setPermissions(Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                .setCallback(this)
                .setErrorCallback(this)
                .request(100);
    }

    private void isScrollCompleted() {
        // getCount includes the footer, so the bottom is reached when the last visible position
        // equals rows plus one. With 20 rows the count is 21; first visible 14 and 7 visible gives
        // 21, so the next page loads.
        if ((currentVisibleItemCount > 0) && (currentFirstVisibleItem + currentVisibleItemCount == myListView.getCount()) && !isLoading) {
            loadRows();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Every resume rebuilds the list from page 1. initViewController then either opens login
        // or reaches loadRows through initDashboard.
        // A page still on its way belongs to the list cleared here, so it is cancelled.
        if (roomsCall != null) roomsCall.cancel();
        currentPage = 1;
        stopLoading = false;

        // Clearing before the new request lets the empty view show until page 1 arrives.
        allMyRows.clear();
        adapter.notifyDataSetChanged();
        // These run again in initDashboard. Calling them here keeps the drawer and header current
        // even when the flow ends at login or the re-login fails.
        configureMenu();
        setUserInfo();

        initViewController();
    }

    /**
     * Three outcomes: no session opens login; a stored user with mustLogin set is logged in again
     * before the dashboard loads; otherwise the dashboard loads at once.
     */
    private void initViewController() {
        if (!UserController.getController().isUserLogued()) {
            goToLogin();
        } else {
            final User user = UserController.getController().getUser();
            if (user != null && UserController.getController().mustLogin) {
                // A local progress indicator, dismissed on both the response and the failure path.
                final  KProgressHUD hud = KProgressHUD.create(MainActivity.this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).show();

                UserAPI service = Utils.getRetroFitBuilder().create(UserAPI.class);
                Call<User> call = service.login(user);
                call.enqueue(new Callback<User>() {
                    @Override
                    public void onResponse(Call<User> call, Response<User> response) {
                        hud.dismiss();
                        if (response.isSuccessful() && response.body() != null) {
                            User userReturned = response.body();
                            // The stored user is what the next re-login posts, so the password
                            // sent this time is copied onto the returned user before it becomes
                            // the session user.
                            userReturned.setPassword(user.getPassword());
                            UserController.getController().openSession(userReturned);
                            userToken = userReturned.getToken();

                            initDashboard();
                        } else {
                            switch (response.code()) {
                                // Rejected credentials end the session and send the user back to
                                // the login screen.
                                case 401:
                                    Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.wrong_credentials));
                                    UserController.getController().closeSession();
                                    goToLogin();
                                    break;
                                default:
                                    // Other codes only show an error; initDashboard is not
                                    // reached, so the list stays empty until the next resume or
                                    // pull to refresh.
                                    Log.i("CODE", "" + response.code());
                                    Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.general_error));
                                    break;
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<User> call, Throwable t) {
                        // A network failure also leaves the dashboard unloaded and the session
                        // open.
                        hud.dismiss();
                        Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.general_error));
                        Log.e("ERROR", t.toString());
                    }
                });
            } else {
                initDashboard();
            }

        }
    }

    private void setUserInfo() {
        User user = UserController.getController().getUser();

        // The drawer header is the navigation view's first header; its fields are looked up again
        // on every call.
        View headerView = navigationView.getHeaderView(0);

        MyTextView textUsername = headerView.findViewById(R.id.textUsername);
        ImageView imageAvatar = headerView.findViewById(R.id.imageView);
        if (user != null) {
            // A missing surname leaves a trailing space that trim removes: name "X" with no
            // surname gives "X". A missing name shows "-" whatever the surname is.
            if (user.getName() != null)
                textUsername.setText((((user.getName() != null) ? user.getName() : "") + " " + ((user.getSurname() != null) ? user.getSurname() : "")).trim());
            else
                textUsername.setText("-");

            // Without an avatar URL no image is loaded, and the image view keeps what it already
            // shows.
            if (user.getAvatar() != null && user.getAvatar().getUrlImage() != null)
                Glide.with(this).load(user.getAvatar().getUrlImage())
                        .centerCrop()
                        .placeholder(R.mipmap.no_user)
                        .crossFade()
                        .into(imageAvatar);
        }

        Button btnProfile = headerView.findViewById(R.id.btnProfile);
        // The listener is set again on every call, replacing the earlier one rather than adding to
        // it.
        btnProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyApplication.getAppContext(), ProfileActivity_.class);
                startActivity(intent);
                drawerLayout.closeDrawer(Gravity.START);
            }
        });
    }

    /**
     * Called once a usable session exists; it refreshes the drawer and header and then requests
     * the page currentPage holds.
     */
    private void initDashboard() {
        configureMenu();
        setUserInfo();
        loadRows();
    }

    public void goToLogin() {
        // This activity is not finished, so returning from login resumes it and starts the whole
        // flow again.
        Intent intent = new Intent(this, LoginActivity_.class);
        startActivity(intent);
    }

    private void configureMenu() {
        // A new toggle is built on each call; the open and close overrides only pass through to
        // the base class.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        ){
            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }
        };

        // setDrawerListener replaces the previous listener, so repeated calls leave one toggle
        // attached.
        drawerLayout.setDrawerListener(toggle);
        toggle.syncState();

        navigationView.setNavigationItemSelectedListener(this);

        mainMenu = navigationView.getMenu();
        // Clearing first keeps repeated calls from duplicating items.
        mainMenu.clear();

        // The item ids are the values onNavigationItemSelected switches on. MENU_ROOMS has no case
        // there, so choosing it only closes the drawer.
        mainMenu.add(0, constants.MENU_ROOMS, 0, Utils.getString(R.string.rooms).toUpperCase()).setIcon(R.mipmap.menu_icon_home);
        mainMenu.add(0, constants.MENU_EVENTS, 0, Utils.getString(R.string.events).toUpperCase()).setIcon(R.mipmap.menu_icon_calendar);
        mainMenu.add(0, constants.MENU_SETTINGS, 0, Utils.getString(R.string.action_settings).toUpperCase()).setIcon(R.mipmap.menu_icon_settings);
        // myUser was read in init. For a user who is not a host, settings stays visible but
        // disabled, and onNavigationItemSelected ignores disabled items.
        if (myUser != null && !myUser.getHost()) {
            // Index 2 is the settings item (MENU_SETTINGS) because it is the third item added at
            // this point. Adding an item before it would shift the index.
            mainMenu.getItem(2).setEnabled(false);
        }
        mainMenu.add(0, constants.MENU_CONTACT, 0, Utils.getString(R.string.menu_contact).toUpperCase()).setIcon(R.mipmap.contact_icon);

        mainMenu.add(0, constants.MENU_LOGOUT, 0, Utils.getString(R.string.logout).toUpperCase()).setIcon(R.mipmap.menu_home_logout);

        // Every top-level item, and every item of any submenu, gets its title re-set with the
        // custom font.
        for(int i=0; i < mainMenu.size(); i++) {
            MenuItem mi = mainMenu.getItem(i);

            //CASO TENHA SUBMENU
            SubMenu subMenu = mi.getSubMenu();
            if (subMenu != null && subMenu.size() > 0) {
                for (int j = 0; j < subMenu.size(); j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    applyFontToMenuItem(subMenuItem);
                }
            }
            //APLICANDO A FONTE
            applyFontToMenuItem(mi);
        }
        initMenu(); //init ArrayList for dashboard
    }

    private void applyFontToMenuItem( MenuItem mi) {
        // The typeface is created from the asset on every call, once per menu item.
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Montserrat/Montserrat-Regular.ttf");
        SpannableString mNewTitle = new SpannableString(mi.getTitle());
        // The span covers the whole title, from 0 to its length, with inclusive ends.
        mNewTitle.setSpan(new CustomTypefaceSpan("", font), 0 , mNewTitle.length(),  Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mi.setTitle(mNewTitle);
    }

    private void initMenu() {
        Menu m = navigationView.getMenu();
        myDashboard = new ArrayList<>();

        // Starts at 1, so the rooms item at index 0 is left out. With the five items added by
        // configureMenu this yields four entries, each keeping its enabled flag.
        for (int i=1; i<m.size(); ++i) {
            MenuItem item = m.getItem(i);

            myDashboard.add(new DashboardItem(item.getIcon(), item.getTitle().toString(), item.isEnabled()));
        }
    }

    private void loadRows() {
        isLoading = true;
        footerView.setVisibility(View.VISIBLE);

        // Shown for every page, not only the first, and dismissed on both the response and the
        // failure path.
        final KProgressHUD hud = KProgressHUD.create(MainActivity.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).show();

        RoomAPI service = Utils.getRetroFitBuilder().create(RoomAPI.class);
        // Sends the bearer token with the page number and the page size from
        // constants.ITEMS_PER_PAGE.
        Call<List<Room>> call = service.getRooms(UserController.getController().getAuthorizationBearer(), currentPage, constants.ITEMS_PER_PAGE);
        roomsCall = call;
        call.enqueue(new Callback<List<Room>>() {
            @Override
            public void onResponse(Call<List<Room>> call, Response<List<Room>> response) {
                hud.dismiss();
                isLoading = false;
                footerView.setVisibility(View.GONE);
                // Also ends the pull-to-refresh spinner when this load came from a refresh.
                swipeRefreshLayout.setRefreshing(false);
                if (response.isSuccessful()) {
                    // A successful response without a body adds nothing and leaves currentPage as
                    // it is, so the same page is requested again next time.
                    if (response.body() != null) {
                        allMyRows.addAll(response.body());
                        adapter.notifyDataSetChanged();
                        currentPage++;
                    }
                } else {
                    switch (response.code()) {
                        case 401:
                            Utils.showToast(MyApplication.getAppContext(), getResources().getString(R.string.unauthorized));
                            // The session is closed here, but nothing opens the login screen until
                            // the next resume runs initViewController.
                            UserController.getController().closeSession();
                            break;
                        case 404:
                            // The service's 404 is read as running out of pages, which stops
                            // further scroll-triggered loads.
                            stopLoading = true;
                            Utils.showToast(MainActivity.this, Utils.getString(R.string.no_more_rooms));
                            break;
                        default:
                            Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.general_error));
                            break;
                    }
                }
            }

            @Override
            public void onFailure(Call<List<Room>> call, Throwable t) {
                hud.dismiss();
                // Cancelled by a reset that started its own page 1.
                if (call.isCanceled()) return;
                // Only failures that were not cancellations clear the loading state and report an
                // error.
                isLoading = false;
                footerView.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.general_error));
            }
        });
    }

    private void reloadRows() {
        // Pull-to-refresh does the same reset as onResume but goes straight to loadRows, without
        // re-login.
        if (roomsCall != null) roomsCall.cancel();
        currentPage = 1;
        stopLoading = false;
        allMyRows.clear();
        adapter.notifyDataSetChanged();
        loadRows();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and only leaves the screen when the drawer is shut.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing is inflated into the menu, so the toolbar shows no option items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Disabled items are ignored and the drawer stays open. Enabled items close it after their
        // action, including MENU_ROOMS, which has no case of its own.
        if (item.isEnabled()) {
            switch (item.getItemId()) {
                case constants.MENU_EVENTS:
                    Intent intentEvents = new Intent(this, EventActivity_.class);
                    startActivity(intentEvents);
                    break;
                case constants.MENU_CONTACT:
                    Intent intentContact = new Intent(this, ContactActivity_.class);
                    startActivity(intentContact);
                    break;
                case constants.MENU_SETTINGS:
                    Intent intentSettings = new Intent(this, SettingsActivity_.class);
                    startActivity(intentSettings);
                    break;
                case constants.MENU_LOGOUT:
                    logout();
                    break;
            }
            drawerLayout.closeDrawer(Gravity.START);
        }

        return true;
    }

    /**
     * The session is closed and login opened only after the server confirms the logout; an error
     * or a failure keeps the user signed in.
     */
    private void logout() {
        final KProgressHUD hud = KProgressHUD.create(MainActivity.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).show();

        UserAPI service = Utils.getRetroFitBuilder().create(UserAPI.class);
        Call<Void> call = service.logout(UserController.getController().getAuthorizationBearer());
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                hud.dismiss();
                if (response.isSuccessful()) {
                    UserController.getController().closeSession();
                    goToLogin();
                } else {
                    Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.general_error));
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                hud.dismiss();
                Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.general_error));
                Log.e("ERROR", t.toString());
            }
        });
    }

    /**
     * The four permission callbacks are empty, so granting, denying, rationale and settings
     * prompts for request 100 change nothing on this screen.
     */
    @Override
    public void onPermissionsGranted(int requestCode) {

    }

    @Override
    public void onPermissionsDenied(int requestCode) {

    }

    @Override
    public void onShowRationalDialog(PermissionInterface permissionInterface, int requestCode) {

    }

    @Override
    public void onShowSettings(PermissionInterface permissionInterface, int requestCode) {

    }
}
