/*
 * Joins an OpenTok video session for an event and relays its state to a Listener as integer status
 * codes and chat messages. initOpenTok asks the backend for a session ID and token through
 * Retrofit; on success connect builds the Session and registers this object for session,
 * connection and signal events. Once connected, a host publishes its camera into viewVideo, while
 * every participant subscribes to the first stream that arrives. Peers are tracked by connection
 * ID so getUserCounter can report the room size, and messages and commands travel as OpenTok
 * signals.
 */
package com.valtelix.veelio.utils;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.opentok.android.BaseVideoRenderer;
import com.opentok.android.Connection;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;
import com.valtelix.veelio.MyApplication;
import com.valtelix.veelio.R;
import com.valtelix.veelio.api.OpenTokAPI;
import com.valtelix.veelio.controllers.UserController;
import com.valtelix.veelio.models.event.Event;
import com.valtelix.veelio.models.opentok.OpenTok;
import com.valtelix.veelio.models.opentok.OpenTokMessage;
import com.valtelix.veelio.models.user.User;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OpenTokHelper implements Session.SessionListener, Session.ConnectionListener, Session.SignalListener,
                                      PublisherKit.PublisherListener, SubscriberKit.SubscriberListener {

    private static final String LOG_TAG = "OPENTOK HELPER";

    /**
     * In MOBILE mode the host sends its own camera and microphone; in EXTERNAL_VIDEO the local
     * publisher sends nothing and the subscriber's audio is played.
     */
    public static final int OPENTOK_PUBLISHER_MODE_MOBILE = 100;
    public static final int OPENTOK_PUBLISHER_MODE_EXTERNAL_VIDEO = 101;

    /**
     * Status codes passed to Listener.onConnectionStatus; END is raised when the watched publisher
     * signals the end command.
     */
    public static final int OPENTOK_STATUS_CONNECTED = 200;
    public static final int OPENTOK_STATUS_DISCONNECTED = 201;
    public static final int OPENTOK_STATUS_STREAM_CREATED = 202;
    public static final int OPENTOK_STATUS_CONNECTED_TO_STREAM = 203;
    public static final int OPENTOK_STATUS_NEW_USER_CONNECTED = 204;
    public static final int OPENTOK_STATUS_USER_DISCONNECTED = 205;
    public static final int OPENTOK_STATUS_END = 206;

    public static final String OPENTOK_SIGNAL_TYPE_MESSAGE = "MESSAGE";
    public static final String OPENTOK_SIGNAL_TYPE_COMMAND = "COMMAND";
    public static final String OPENTOK_SIGNAL_TYPE_COMMAND_END = "END";

    private Context context;
    private Listener delegate;
    private FrameLayout viewVideo;

    /**
     * Connections currently in the session, unique by connection ID and including this client's
     * own once onConnected has run.
     */
    private ArrayList<Connection> connections = new ArrayList<Connection>();
    private Session session;
    private Publisher publisher;
    private Subscriber subscriber;
    private int videoMode;
    private Event myEvent;
    private User myUser;
    private String openTokToken;
    private String openTokSessionID;
    private boolean connected;
    private boolean iAmPublisher;

    // Class Definitions
    public interface Listener {
        void onMessageReceived(OpenTokMessage message);
        void onConnectionStatus(int status);
    }

    // Contructor
    public OpenTokHelper(Context context, Listener listener, FrameLayout viewVideo, Event myEvent, User myUser) {
        this.context = context;
        this.delegate = listener;
        this.viewVideo = viewVideo;
        this.myEvent = myEvent;
        this.myUser = myUser;
        // Hosts start in mobile mode and guests in external video mode; doPublish and doSubscribe
        // read this to choose what to send and play.
        if (myUser.getHost()) {
            this.videoMode = OPENTOK_PUBLISHER_MODE_MOBILE;
        } else {
            this.videoMode = OPENTOK_PUBLISHER_MODE_EXTERNAL_VIDEO;
        }
    }

    // Functions
    public void initOpenTok() {
        if (myUser.getHost()) {
            iAmPublisher = true;
        } else {
            iAmPublisher = false;
        }
        // Only starts the request; connecting follows asynchronously once the backend answers.
        getOpenTokSession();
    }
    /**
     * Stores the new mode and, when a publisher exists, applies it at once. Example: a host
     * switching to EXTERNAL_VIDEO stops sending camera and microphone and starts hearing the
     * subscribed stream; switching back to MOBILE resumes sending and mutes the subscriber.
     * Without a publisher only the stored mode changes, which doPublish and doSubscribe read
     * later.
     */
    public void changeVideoSource(int videoMode) {
        this.videoMode = videoMode;
        if (publisher != null) {
            if (this.videoMode == OPENTOK_PUBLISHER_MODE_MOBILE) {
                if (myUser.getHost()) {
                    publisher.setPublishVideo(true);
                    publisher.setPublishAudio(true);
                } else {
                    publisher.setPublishVideo(false);
                    publisher.setPublishAudio(false);
                }
                if (subscriber != null) {
                    subscriber.setSubscribeToAudio(false);
                }
            } else if (this.videoMode == OPENTOK_PUBLISHER_MODE_EXTERNAL_VIDEO) {
                publisher.setPublishVideo(false);
                publisher.setPublishAudio(false);
                if (subscriber != null) {
                    subscriber.setSubscribeToAudio(true);
                }
            }
        }

    }
    public int getVideoMode() {
        return videoMode;
    }
    public boolean isConnected() {
        return connected;
    }
    public String getOpenTokSessionID() {
        return openTokSessionID;
    }
    public void connect() {
        // Needs openTokSessionID and openTokToken, which only a successful getOpenTokSession
        // response sets; listeners are registered before connect so its callbacks reach this
        // object.
        session = new Session.Builder(context, constants.OPENTOK_API_KEY, openTokSessionID).build();
        session.setSessionListener(this);
        session.setConnectionListener(this);
        session.setSignalListener(this);
        session.connect(openTokToken);
    }
    /**
     * Tears down in order: unpublish, unsubscribe, then leave the session; each of the first two
     * also empties viewVideo, and onDisconnected then clears the connection list and reports
     * DISCONNECTED.
     */
    public void disconnect() {
        if (publisher != null) {
            doUnPublish();
        }
        if (subscriber != null) {
            doUnsubscribe();
        }
        if (session != null) {
            session.disconnect();
        }
    }
    /**
     * Forward the activity lifecycle to the session; both do nothing before connect.
     */
    public void onPause() {
        if (session != null) {
            session.onPause();
        }
    }
    public void onResume() {
        if (session != null) {
            session.onResume();
        }
    }
    /**
     * Counts distinct connection IDs, including this client once connected.
     */
    public Integer getUserCounter() {
        return this.connections.size();
    }

    private void getOpenTokSession() {
        OpenTokAPI service = Utils.getRetroFitBuilder().create(OpenTokAPI.class);
        Call<OpenTok> call = null;
        // Hosts and guests join through different endpoints, each sending the bearer token and the
        // event.
        if (myUser.getHost()) {
            call = service.joinSessionHost(UserController.getController().getAuthorizationBearer(), myEvent);
        } else {
            call = service.joinSessionGuest(UserController.getController().getAuthorizationBearer(), myEvent);
        }
        if (call != null) {
            call.enqueue(new Callback<OpenTok>() {
                @Override
                public void onResponse(Call<OpenTok> call, Response<OpenTok> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        OpenTok openTok = response.body();
                        openTokSessionID = openTok.getSessionID();
                        openTokToken = openTok.getToken();
                        connect();
                    } else {
                        // A failed or empty response attempts no connection; the status code only
                        // picks which toast appears, and unknown codes are also logged.
                        switch (response.code()) {
                            case 401:
                                Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.unauthorized));
                                break;
                            case 404:
                                Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.event_not_found));
                                break;
                            case 406:
                                Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.session_not_started));
                                break;
                            default:
                                Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.general_error));
                                Log.e("Error: " + response.code(), response.message());
                                break;
                        }
                    }
                }

                @Override
                public void onFailure(Call<OpenTok> call, Throwable t) {
                    // A network failure ends the join attempt with a general error toast; nothing
                    // retries.
                    Utils.showToast(context, Utils.getString(R.string.general_error));
                }
            });
        }
    }

    private void doPublish() {

        try {
            publisher = new Publisher.Builder(context).build();
            publisher.setPublisherListener(this);
            // Switches to the device's next camera before streaming starts.
            publisher.cycleCamera();
            // Only hosts reach doPublish from onConnected, so in practice this follows the mode:
            // send in MOBILE, stay silent in EXTERNAL_VIDEO.
            if (videoMode == OPENTOK_PUBLISHER_MODE_MOBILE) {
                if (myUser.getHost()) {
                    publisher.setPublishVideo(true);
                    publisher.setPublishAudio(true);
                } else {
                    publisher.setPublishVideo(false);
                    publisher.setPublishAudio(false);
                }
            } else if (videoMode == OPENTOK_PUBLISHER_MODE_EXTERNAL_VIDEO) {
                publisher.setPublishVideo(false);
                publisher.setPublishAudio(false);
            }
            // Fill style crops the video to cover the whole view rather than letterboxing it.
            publisher.getRenderer().setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE,       BaseVideoRenderer.STYLE_VIDEO_FILL);

            viewVideo.addView(publisher.getView());

            session.publish(publisher);
        } catch(Exception e) {
            Log.e(LOG_TAG, "Publishing failed", e);
            Utils.showToast(context, Utils.getString(R.string.general_error));
        }
    }
    private void doUnPublish() {
        // removeAllViews clears every child of viewVideo, including any subscriber view.
        session.unpublish(publisher);
        viewVideo.removeAllViews();
        publisher = null;
    }
    private void doSubscribe(Stream stream) {
        subscriber = new Subscriber.Builder(context, stream).build();
        // A host in mobile mode watches the other stream silently; every other case plays both
        // audio and video.
        if (videoMode == OPENTOK_PUBLISHER_MODE_MOBILE) {
            if (myUser.getHost()) {
                subscriber.setSubscribeToAudio(false);
                subscriber.setSubscribeToVideo(true);
            } else {
                subscriber.setSubscribeToAudio(true);
                subscriber.setSubscribeToVideo(true);
            }
        } else {
            subscriber.setSubscribeToAudio(true);
            subscriber.setSubscribeToVideo(true);
        }
        subscriber.getRenderer().setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE,       BaseVideoRenderer.STYLE_VIDEO_FILL);
        subscriber.setSubscriberListener(this);

        // The view is added after subscribing and, in the FrameLayout, stacks above any publisher
        // view already there.
        session.subscribe(subscriber);
        viewVideo.addView(subscriber.getView());
    }
    private void doUnsubscribe() {
        session.unsubscribe(subscriber);
        viewVideo.removeAllViews();
        subscriber = null;
    }

    private void addConnection(Connection connection) {
        if (this.connections == null) {
            this.connections = new ArrayList<Connection>();
        }
        // Duplicates by connection ID are ignored, so a connection reported by both onConnected
        // and onConnectionCreated is counted once and sends NEW_USER_CONNECTED only the first
        // time.
        Boolean exists = false;
        for (Connection conn: this.connections) {
            if (conn.getConnectionId().equals(connection.getConnectionId())) {
                exists = true;
                break;
            }
        }
        if (!exists) {
            this.connections.add(connection);
            delegate.onConnectionStatus(OPENTOK_STATUS_NEW_USER_CONNECTED);
        }
    }
    private void removeConnection(Connection connection) {
        if (this.connections == null) {
            this.connections = new ArrayList<Connection>();
        }
        // The list is rebuilt without the matching ID; USER_DISCONNECTED is sent even when no
        // entry matched.
        ArrayList<Connection> array = new ArrayList<Connection>();
        for (Connection conn: this.connections) {
            if (!conn.getConnectionId().equals(connection.getConnectionId())) {
                array.add(conn);
            }
        }
        this.connections = array;
        delegate.onConnectionStatus(OPENTOK_STATUS_USER_DISCONNECTED);
    }

    public void sendTextMessage(OpenTokMessage openTokMessage) {
        if (session != null) {
            // The message travels as JSON under the MESSAGE type, and onSignalReceived on
            // receivers parses it back; nothing is sent before the session exists.
            session.sendSignal(OPENTOK_SIGNAL_TYPE_MESSAGE, new Gson().toJson(openTokMessage));
        }
    }
    public void sendCommand(String command) {
        if (session != null) {
            session.sendSignal(OPENTOK_SIGNAL_TYPE_COMMAND, command);
        }
    }

    @Override
    public void onConnected(Session session) {
        Log.d(LOG_TAG, "onConnected: Connected to session: " + session.getSessionId());
        connected = true;
        // Only hosts publish; guests only subscribe through onStreamReceived.
        if (myUser.getHost()) {
            doPublish();
        }
        // Adding the own connection here fires NEW_USER_CONNECTED before CONNECTED.
        addConnection(session.getConnection());
        delegate.onConnectionStatus(OPENTOK_STATUS_CONNECTED);
    }

    @Override
    public void onDisconnected(Session session) {
        connected = false;
        connections.clear();
        Log.d(LOG_TAG, "onDisconnected: Disconnected from session: " + session.getSessionId());
        delegate.onConnectionStatus(OPENTOK_STATUS_DISCONNECTED);

    }

    @Override
    public void onStreamReceived(Session session, Stream stream) {
        Log.d(LOG_TAG, "onStreamReceived: New Stream Received " + stream.getStreamId() + " in session: " + session.getSessionId());

        // Only the first stream is watched; later streams are ignored until onStreamDropped clears
        // subscriber, and a stream that arrived in the meantime is not picked up afterwards.
        if (subscriber == null) {
            doSubscribe(stream);
        }
    }

    @Override
    public void onStreamDropped(Session session, Stream stream) {
        Log.d(LOG_TAG, "onStreamDropped: Stream Dropped: " + stream.getStreamId() + " in session: " + session.getSessionId());
        // Only the dropped stream's view is removed, leaving the publisher view in place.
        if (subscriber != null && subscriber.getStream().getStreamId().equals(stream.getStreamId())) {
            viewVideo.removeView(subscriber.getView());
            subscriber = null;
        }
    }
    @Override
    public void onError(Session session, OpentokError opentokError) {
        Log.e(LOG_TAG, "onError: " + opentokError.getErrorDomain() + " : " +
                opentokError.getErrorCode() +  " - " + opentokError.getMessage() + " in session: " + session.getSessionId());
    }

    @Override
    public void onConnectionCreated(Session session, Connection connection) {
        Log.d(LOG_TAG, "onConnectionCreated: " + connection.getConnectionId());
        addConnection(connection);
    }

    @Override
    public void onConnectionDestroyed(Session session, Connection connection) {
        Log.d(LOG_TAG, "onConnectionDestroyed: " + connection.getConnectionId());
        removeConnection(connection);
    }

    @Override
    public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
        Log.d(LOG_TAG, "onStreamCreated: Publisher Stream Created. Own stream " + stream.getStreamId());
        // STREAM_CREATED means this client's own published stream is live.
        delegate.onConnectionStatus(OPENTOK_STATUS_STREAM_CREATED);
    }

    @Override
    public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
        Log.d(LOG_TAG, "onStreamDestroyed: Publisher Stream Destroyed. Own stream " + stream.getStreamId());
    }

    @Override
    public void onError(PublisherKit publisherKit, OpentokError opentokError) {
        Log.e(LOG_TAG, "onError: " + opentokError.getErrorDomain() + " : " +
                opentokError.getErrorCode() +  " - " + opentokError.getMessage());
    }

    @Override
    public void onConnected(SubscriberKit subscriberKit) {
        Log.d(LOG_TAG, "onConnected: Subscriber connected. Stream: " + subscriberKit.getStream().getStreamId());
        delegate.onConnectionStatus(OPENTOK_STATUS_CONNECTED_TO_STREAM);
    }

    @Override
    public void onDisconnected(SubscriberKit subscriberKit) {
        Log.d(LOG_TAG, "onDisconnected: Subscriber disconnected. Stream: " + subscriberKit.getStream().getStreamId());
    }

    @Override
    public void onError(SubscriberKit subscriberKit, OpentokError opentokError) {
        Log.e(LOG_TAG, "onError: " + opentokError.getErrorDomain() + " : " +
                opentokError.getErrorCode() +  " - " + opentokError.getMessage());
    }

    @Override
    public void onSignalReceived(Session session, String type, String data, Connection connection) {
        if (type.equals(OPENTOK_SIGNAL_TYPE_MESSAGE)) {
            // A null result is dropped without notifying the delegate.
            OpenTokMessage openTokMessage = new OpenTokMessage().initWithJsonString(data);
            if (openTokMessage != null) {
                delegate.onMessageReceived(openTokMessage);
            }
        } else if (type.equals(OPENTOK_SIGNAL_TYPE_COMMAND)) {
            // Only the host publishes, so END counts only from the connection whose stream is watched.
            if (OPENTOK_SIGNAL_TYPE_COMMAND_END.equals(data) && subscriber != null
                    && subscriber.getStream().getConnection().getConnectionId().equals(connection.getConnectionId())) {
                delegate.onConnectionStatus(OPENTOK_STATUS_END);
            }
        }
    }
}
