/*
 * Runs a live event room. On start it reads the event and room from the intent extras and builds
 * an OpenTokHelper around the video frame. Guests join at once, while hosts wait for Play. The
 * helper reports back through onConnectionStatus and onMessageReceived, which update the status
 * text, the user counter and the chat list. GoogleGlassService reports through
 * onGoogleGlassCommandReceived and onGoogleGlassMessagesDisconnected and receives pipe-separated
 * command strings such as MESSAGE|text|name and USERS|count. Stop and exit both end the Glass link
 * and, for hosts, signal the end to the session before disconnecting; exit finishes at once when
 * not connected, otherwise only after the disconnect status arrives.
 */
package com.valtelix.veelio;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.carbs.android.library.MDDialog;

import com.valtelix.veelio.adapters.ChatAdapter;
import com.valtelix.veelio.controllers.UserController;
import com.valtelix.veelio.models.event.Event;
import com.valtelix.veelio.models.opentok.OpenTokMessage;
import com.valtelix.veelio.models.room.Room;
import com.valtelix.veelio.models.user.User;
import com.valtelix.veelio.services.GoogleGlassService;
import com.valtelix.veelio.utils.OpenTokHelper;
import com.valtelix.veelio.utils.Utils;
import com.valtelix.veelio.utils.controls.MyButton;
import com.valtelix.veelio.utils.controls.MyEditText;
import com.valtelix.veelio.utils.controls.MyTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_event_detail)
public class EventDetailActivity extends BaseActivity implements OpenTokHelper.Listener, GoogleGlassService.Listener {

    // Members
    private ArrayList<OpenTokMessage> allMyRows = new ArrayList<>();
    private Room myRoom;
    private Event myEvent;
    private User myUser;
    private ChatAdapter chatAdapter;
    /**
     * Created only on the first Glass button press and reused after that, so most paths check it
     * for null before use.
     */
    private GoogleGlassService googleGlassService;
    /**
     * Created in init for both roles; guests connect it immediately, hosts only from btnPlayClick.
     */
    private OpenTokHelper openTokHelper;
    /**
     * Set by exit() when a disconnect is pending. finish() then waits for the disconnect status
     * (OPENTOK_STATUS_DISCONNECTED) in onConnectionStatus.
     */
    private boolean exiting;



    // Controls
    @ViewById
    RelativeLayout viewMain;
    @ViewById
    RelativeLayout viewBottom;
    @ViewById
    FrameLayout viewVideo;
    @ViewById
    MyTextView textName;
    @ViewById
    MyTextView textUsersCount;
    @ViewById
    MyTextView textStatus;
    @ViewById
    ImageButton btnGoogleGlass;
    @ViewById
    ImageButton btnPlay;
    @ViewById
    ImageButton btnStop;
    @ViewById
    MyButton btnExit;
    @ViewById
    ListView myListViewMessages;
    @ViewById
    MyTextView emptyListView;
    @ViewById
    MyEditText editTextMessage;
    @ViewById
    ImageButton btnSend;


    /**
     * Runs once the views are bound. UserController must already hold a user, since getHost is
     * called on it without a null check.
     */
    @AfterViews
    protected void init() {
        // Get info from previous activity
        Bundle extras = getIntent().getExtras();

        // Without extras, myEvent and myRoom stay null, and initInfo then leaves the buttons and
        // title as the layout defines them.
        if( extras != null ) {
            myEvent = extras.getParcelable("event");
            myRoom = extras.getParcelable("room");
        }

        myUser = UserController.getController().getUser();

        // Prepare OT and information
        openTokHelper = new OpenTokHelper(this, this, viewVideo, myEvent, myUser);

        // Guests join the session right away; hosts connect only when they press Play.
        if( ! myUser.getHost() )
            openTokHelper.initOpenTok();

        initInfo();

        // Prepare chat adapter
        chatAdapter = new ChatAdapter(allMyRows);
        myListViewMessages.setAdapter(chatAdapter);
        // emptyListView is shown in place of the list while allMyRows has no rows.
        myListViewMessages.setEmptyView(emptyListView);
        chatAdapter.notifyDataSetChanged();
    }

    /**
     * Sets the Play and Stop visibility by role and fills in the room title. It does nothing
     * unless the event, room, helper and user are all present.
     */
    private void initInfo() {
        if( myEvent != null && myRoom != null && openTokHelper != null && myUser != null ) {
            // Guests are already connecting, so they see Stop. Hosts see Play. Glass stays hidden
            // until the host is connected (OPENTOK_STATUS_CONNECTED).
            if( ! myUser.getHost() ) {
                btnPlay.setVisibility(View.GONE);
                btnStop.setVisibility(View.VISIBLE);
                btnGoogleGlass.setVisibility(View.GONE);
            } else {
                btnPlay.setVisibility(View.VISIBLE);
                btnStop.setVisibility(View.GONE);
                btnGoogleGlass.setVisibility(View.GONE);
            }

            if( myRoom.getTitle() != null )
                textName.setText(myRoom.getTitle());
        }
    }


    // Listeners
    @Click(R.id.btnPlay)
    void btnPlayClick() {
        // The button swap happens before connecting; the status text is filled in later by
        // onConnectionStatus.
        btnPlay.setVisibility(View.GONE);
        btnStop.setVisibility(View.VISIBLE);

        if( openTokHelper != null )
            openTokHelper.initOpenTok();
    }


    /**
     * Tears down the Glass link and the session but keeps the activity open, unlike exit(). Unlike
     * exit(), it calls disconnect without first checking isConnected.
     */
    @Click(R.id.btnStop)
    void btnStopClick() {
        // The end command goes out while the service is still running, then the service is
        // stopped; exit() uses the same order.
        if(googleGlassService != null && googleGlassService.isRunning()) {
            googleGlassService.sendCommand(GoogleGlassService.GLASS_COMMAND_END);
            googleGlassService.stop();
        }

        if( openTokHelper != null ) {
            // Only hosts signal OPENTOK_SIGNAL_TYPE_COMMAND_END to the session, and they do it
            // before disconnecting.
            if (myUser.getHost())
                openTokHelper.sendCommand(OpenTokHelper.OPENTOK_SIGNAL_TYPE_COMMAND_END);

            openTokHelper.disconnect();
        }

        btnPlay.setVisibility(View.VISIBLE);
        btnStop.setVisibility(View.GONE);
        textStatus.setText("");
        // Only the Glass button's look is reset here; it is hidden when onConnectionStatus
        // receives OPENTOK_STATUS_DISCONNECTED.
        statusBtnGoogleGlass(false);
    }


    @Click(R.id.btnExit)
    void btnExitClick() {
        exit();
    }


    @Override
    public void onBackPressed() {
        // Back goes through the same path as the Exit button, so the session is closed before the
        // activity ends.
        exit();
    }


    /**
     * When connected, this disconnects and sets exiting so that onConnectionStatus calls finish()
     * on OPENTOK_STATUS_DISCONNECTED. With no helper or no connection, it finishes immediately.
     */
    private void exit() {
        if(googleGlassService != null && googleGlassService.isRunning()) {
            googleGlassService.sendCommand(GoogleGlassService.GLASS_COMMAND_END);
            googleGlassService.stop();
        }

        if( openTokHelper != null && openTokHelper.isConnected() ) {
            if (myUser.getHost())
                openTokHelper.sendCommand(OpenTokHelper.OPENTOK_SIGNAL_TYPE_COMMAND_END);
            openTokHelper.disconnect();
            exiting = true;
        } else
            finish();
    }


    @Override
    protected void onPause()
    {
        super.onPause();
        Log.d("", "onPause");

        // Lifecycle events are forwarded to the helper, which stays null until init has run.
        if(openTokHelper != null)
            openTokHelper.onPause();
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d("", "onResume");

        if(openTokHelper != null)
            openTokHelper.onResume();
    }


    @Override
    public void onMessageReceived(OpenTokMessage message) {
        // The message is added to the chat before the text check. Only messages with text are
        // mirrored to running glasses, e.g. text "Hi" from sender Guest1 gives MESSAGE|Hi|Guest1.
        insertNewMessage(message);

        if( message != null && message.getMessageText() != null ) {
            if(googleGlassService != null && googleGlassService.isRunning())
                googleGlassService.sendCommand("MESSAGE|" + message.getMessageText() + "|" + message.getUserName());
        }
    }


    @Override
    public void onConnectionStatus(int status) {
        // Status codes come from OpenTokHelper. A new or a lost connection only refreshes the user
        // counter.
        switch (status) {
            case OpenTokHelper.OPENTOK_STATUS_CONNECTED:
                // The Glass button becomes visible only for hosts, and only once the connection is
                // made.
                if( myUser.getHost() ) {
                    setStatus( Utils.getString(R.string.connected_host) );
                    btnGoogleGlass.setVisibility(View.VISIBLE);
                } else
                    setStatus( Utils.getString(R.string.connected_guest) );

                break;
            case OpenTokHelper.OPENTOK_STATUS_STREAM_CREATED:
                setStatus( Utils.getString(R.string.stream_created) );
                break;
            case OpenTokHelper.OPENTOK_STATUS_DISCONNECTED:
                setStatus( Utils.getString(R.string.disconnected) );
                btnGoogleGlass.setVisibility(View.GONE);

                // exiting is set only by exit(), so a disconnect caused by Stop updates the status
                // but keeps the activity open.
                if( exiting )
                    finish();

                break;

            case OpenTokHelper.OPENTOK_STATUS_CONNECTED_TO_STREAM:
                // Hosts keep the stream_created text here, while guests see connected_to_stream.
                if( myUser.getHost() )
                    setStatus( Utils.getString(R.string.stream_created) );
                else
                    setStatus( Utils.getString(R.string.connected_to_stream) );

                break;
            case OpenTokHelper.OPENTOK_STATUS_NEW_USER_CONNECTED:
                updateUserCounter();
                break;
            case OpenTokHelper.OPENTOK_STATUS_USER_DISCONNECTED:
                updateUserCounter();
                break;
            case OpenTokHelper.OPENTOK_STATUS_END:
                setStatus( Utils.getString(R.string.end_transmission) );
                break;
        }
    }


    private void setStatus(String text) {
        textStatus.setText(text);
    }


    /**
     * Appends to the list the adapter was built on, then refreshes the view and scrolls to
     * getCount(), one past the last index; e.g. with 5 rows it scrolls toward position 5, the end
     * of the list.
     */
    private void insertNewMessage(OpenTokMessage message) {
        if( allMyRows == null )
            allMyRows = new ArrayList<>();

        allMyRows.add(message);
        chatAdapter.notifyDataSetChanged();
        myListViewMessages.smoothScrollToPosition(chatAdapter.getCount());
    }


    /**
     * Builds a message from the trimmed text and the current user and hands it to the helper.
     * Whitespace-only input is ignored and the field is left as typed. This method does not add
     * the message to allMyRows itself.
     */
    @Click(R.id.btnSend)
    void btnSendClick() {
        if( openTokHelper != null && openTokHelper.isConnected() ) {
            String textMessage = editTextMessage.getText().toString().trim();

            if (!textMessage.equals("")) {
                OpenTokMessage openTokMessage = new OpenTokMessage();
                openTokMessage.setUserID(myUser.getId());
                // Name and surname are joined and then trimmed, so an empty surname leaves no
                // trailing space; e.g. "Sam" + " " + "" gives "Sam".
                openTokMessage.setUserName((myUser.getName() + " " + myUser.getSurname()).trim());
                openTokMessage.setMessageText(textMessage);
                openTokMessage.setIsHost(myUser.getHost());

                if (myUser.getAvatar() != null && myUser.getAvatar().getUrlImage() != null)
                    openTokMessage.setUserAvatar(myUser.getAvatar().getUrlImage());

                // The timestamp uses device local time, with no zone offset and no milliseconds.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                openTokMessage.setSendedAt(formatter.format(new Date()));

                openTokHelper.sendTextMessage(openTokMessage);
                editTextMessage.setText("");
            }
        } else
            Utils.showToast( MyApplication.getAppContext(), Utils.getString(R.string.error_ot_no_connected) );
    }


    /**
     * true shows the active Glass icon and background, and false restores the default pair. Only
     * the appearance changes, not the visibility.
     */
    private void statusBtnGoogleGlass(boolean active) {
        if(active) {
            btnGoogleGlass.setImageResource(R.mipmap.google_glass_active_btn);
            btnGoogleGlass.setBackgroundResource(R.drawable.btn_controls_active_round_corners_selector);
        } else {
            btnGoogleGlass.setImageResource(R.mipmap.google_glass_icon);
            btnGoogleGlass.setBackgroundResource(R.drawable.btn_controls_round_corners_selector);
        }
    }


    /**
     * Shows the helper's count, or empty text when there is none. Running glasses also receive
     * USERS|count, e.g. USERS|3.
     */
    private void updateUserCounter() {
        if( openTokHelper != null && openTokHelper.getUserCounter() != null )
            textUsersCount.setText("" + openTokHelper.getUserCounter());
        else
            textUsersCount.setText("");

        if(googleGlassService != null && googleGlassService.isRunning())
            googleGlassService.sendCommand("USERS|" + openTokHelper.getUserCounter());
    }


    /**
     * Acts as a toggle. If the service is not running, a dialog asks to connect, and Accept starts
     * the service and switches the publisher to external video. Otherwise, a dialog asks to
     * disconnect, and Accept stops the service and switches back to the camera. Cancel does
     * nothing in either dialog.
     */
    @Click(R.id.btnGoogleGlass)
    void btnGoogleGlass() {
        if(googleGlassService == null) {
            googleGlassService = new GoogleGlassService();
            googleGlassService.setDelegate(this);
        }

        if( ! googleGlassService.isRunning() ) {
            new MDDialog.Builder(this).
                setMessages(new String[]{ Utils.getString(R.string.google_glass_connect_text) }).
                setTitle(Utils.getString(R.string.google_glass)).
                setNegativeButton(Utils.getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                }).
                setPositiveButton(Utils.getString(R.string.accept), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        googleGlassService.start();

                        if( openTokHelper != null ) {
                            // Switch the video source to the glasses
                            openTokHelper.changeVideoSource(OpenTokHelper.OPENTOK_PUBLISHER_MODE_EXTERNAL_VIDEO);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setStatus( Utils.getString(R.string.waiting_google_glass) );
                                }
                            });
                        }
                    }
                }).
                setPrimaryTextColor(ContextCompat.getColor(this, R.color.colorPrimary)).
                setWidthMaxDp(600).
                create().show();
        } else {
            new MDDialog.Builder(this).
                setMessages(new String[]{ Utils.getString(R.string.google_glass_disconnect_text) }).
                setTitle(Utils.getString(R.string.google_glass)).
                setNegativeButton(Utils.getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                }).
                setPositiveButton(Utils.getString(R.string.accept), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        googleGlassService.stop();

                        // Switch the video source back to the camera
                        if( openTokHelper != null )
                            openTokHelper.changeVideoSource(OpenTokHelper.OPENTOK_PUBLISHER_MODE_MOBILE);
                    }
                }).
                setPrimaryTextColor(ContextCompat.getColor(this, R.color.colorPrimary)).
                setWidthMaxDp(600).
                create().show();
        }
    }


    /**
     * UI changes are posted with runOnUiThread, while calls on the service and the helper are made
     * directly on the calling thread.
     */
    @Override
    public void onGoogleGlassCommandReceived(String command) {
        // On READY it replies with EVENT|event name|room title|address|session id, with missing
        // values left empty, then marks the button active; e.g. with no address: EVENT|Launch|Main
        // hall||sid. Nothing is sent when myEvent is null.
        if(command.equals(GoogleGlassService.GLASS_COMMAND_READY)) {
            Log.d(GoogleGlassService.TAG, "Google Glass connected");

            if( myEvent != null ){
                googleGlassService.sendCommand(
                        "EVENT" + "|"
                        + (myEvent.getName() != null ? myEvent.getName() : "") + "|"
                        + (myRoom.getTitle() != null ? myRoom.getTitle() : "") + "|"
                        + (myRoom.getMetadata() != null && myRoom.getMetadata().getAddress() != null ? myRoom.getMetadata().getAddress() : "") + "|"
                        + (openTokHelper != null && openTokHelper.getOpenTokSessionID() != null ? openTokHelper.getOpenTokSessionID() : "")
                );

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        statusBtnGoogleGlass(true);
                    }
                });
            }
        } else if( command.equals(GoogleGlassService.GLASS_COMMAND_START) ) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setStatus( Utils.getString(R.string.transmitting_google_glass) );
                }
            });
            Log.d(GoogleGlassService.TAG, "Start transmission");
        } else if( command.equals(GoogleGlassService.GLASS_COMMAND_END) ) {
            // END from the glasses is acted on only while the service runs, so a repeated END
            // after it has stopped does nothing.
            if(googleGlassService.isRunning()) {
                googleGlassService.stop();

                if (openTokHelper != null)
                    openTokHelper.changeVideoSource(OpenTokHelper.OPENTOK_PUBLISHER_MODE_MOBILE);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        statusBtnGoogleGlass(false);
                    }
                });
                Log.d(GoogleGlassService.TAG, "End transmission");
            }
        }
    }



    /**
     * When the Glass link drops, the camera source and status text are restored only while the
     * session is connected, but the button look is reset whenever a service exists. The service
     * itself is not stopped here.
     */
    @Override
    public void onGoogleGlassMessagesDisconnected() {
        if(googleGlassService != null) {
            if( openTokHelper != null && openTokHelper.isConnected() ) {
                openTokHelper.changeVideoSource(OpenTokHelper.OPENTOK_PUBLISHER_MODE_MOBILE);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setStatus( Utils.getString(R.string.stream_created) );
                    }
                });
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    statusBtnGoogleGlass(false);
                }
            });
            Log.d(GoogleGlassService.TAG, "Disconnected");
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // In landscape the video area fills the parent and the bottom panel is hidden. In portrait
        // the area goes back to 245dp tall and the panel shows again. Other orientations leave the
        // layout unchanged.
        if( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            viewMain.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            viewBottom.setVisibility(View.GONE);
        } else if( newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ) {
            viewMain.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.dpToPx(this, 245)));
            viewBottom.setVisibility(View.VISIBLE);
        }
    }

}
