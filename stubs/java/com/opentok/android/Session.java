// Stand-in for the OpenTok Android SDK's Session (the video service can't be had here): routes
// connections, streams and signals for real, inside this process, between the Session objects that
// share a session id. Every callback is posted to the main thread, never made inside the call.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Session {

    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError opentokError);
    }

    public interface ConnectionListener {
        void onConnectionCreated(Session session, Connection connection);

        void onConnectionDestroyed(Session session, Connection connection);
    }

    public interface SignalListener {
        void onSignalReceived(Session session, String type, String data, Connection connection);
    }

    public static class Builder {
        private final Context context;
        private final String apiKey;
        private final String sessionId;

        public Builder(Context context, String apiKey, String sessionId) {
            this.context = context;
            this.apiKey = apiKey;
            this.sessionId = sessionId;
        }

        public Session build() {
            return new Session(context, apiKey, sessionId);
        }
    }

    // The connected sessions of each session id in this process; also the lock for all routing state.
    private static final Map<String, List<Session>> ROOMS = new HashMap<String, List<Session>>();

    private final Context context;
    private final String apiKey;
    private final String sessionId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SessionListener sessionListener;
    private ConnectionListener connectionListener;
    private SignalListener signalListener;
    private Connection connection;
    private final List<Stream> streams = new ArrayList<Stream>();
    private final List<SubscriberKit> subscribers = new ArrayList<SubscriberKit>();

    private Session(Context context, String apiKey, String sessionId) {
        this.context = context;
        this.apiKey = apiKey;
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public Connection getConnection() {
        synchronized (ROOMS) {
            return connection;
        }
    }

    public void setSessionListener(SessionListener listener) {
        this.sessionListener = listener;
    }

    public void setConnectionListener(ConnectionListener listener) {
        this.connectionListener = listener;
    }

    public void setSignalListener(SignalListener listener) {
        this.signalListener = listener;
    }

    /**
     * Any non-null token is accepted and the apiKey is never checked, whereas the SDK has the
     * OpenTok servers verify both. Only Session objects in this process with an equal session id
     * ever see each other.
     */
    public void connect(String token) {
        synchronized (ROOMS) {
            if (sessionId == null || token == null) {
                sessionError(sessionId == null ? OpentokError.ErrorCode.InvalidSessionId : OpentokError.ErrorCode.InvalidToken,
                        sessionId == null ? "No session id" : "No token");
                return;
            }
            if (connection != null) {
                sessionError(OpentokError.ErrorCode.SessionAlreadyConnected, "Already connected");
                return;
            }
            List<Session> room = ROOMS.get(sessionId);
            if (room == null) {
                room = new ArrayList<Session>();
                ROOMS.put(sessionId, room);
            }
            final List<Session> others = new ArrayList<Session>(room);
            // This stub makes connection ids up locally as random UUIDs, while the SDK's ids come
            // from the OpenTok servers.
            connection = new Connection(UUID.randomUUID().toString());
            room.add(this);

            final Connection mine = connection;
            post(this, new Runnable() {
                @Override
                public void run() {
                    if (sessionListener != null) {
                        sessionListener.onConnected(Session.this);
                    }
                }
            });
            for (final Session other : others) {
                final Connection theirs = other.connection;
                post(this, new Runnable() {
                    @Override
                    public void run() {
                        if (connectionListener != null) {
                            connectionListener.onConnectionCreated(Session.this, theirs);
                        }
                    }
                });
            }
            for (Session other : others) {
                for (Stream stream : other.streams) {
                    streamReceived(this, stream);
                }
            }
            for (final Session other : others) {
                post(other, new Runnable() {
                    @Override
                    public void run() {
                        if (other.connectionListener != null) {
                            other.connectionListener.onConnectionCreated(other, mine);
                        }
                    }
                });
            }
        }
    }

    public void disconnect() {
        synchronized (ROOMS) {
            if (connection == null) {
                return;
            }
            final Connection mine = connection;
            List<Session> room = ROOMS.get(sessionId);
            room.remove(this);
            if (room.isEmpty()) {
                ROOMS.remove(sessionId);
            }
            List<Stream> mineStreams = new ArrayList<Stream>(streams);
            streams.clear();
            subscribers.clear();
            connection = null;

            for (Stream stream : mineStreams) {
                dropStream(stream, room);
            }
            post(this, new Runnable() {
                @Override
                public void run() {
                    if (sessionListener != null) {
                        sessionListener.onDisconnected(Session.this);
                    }
                }
            });
            for (final Session other : room) {
                post(other, new Runnable() {
                    @Override
                    public void run() {
                        if (other.connectionListener != null) {
                            other.connectionListener.onConnectionDestroyed(other, mine);
                        }
                    }
                });
            }
        }
    }

    // No camera or decoder runs here, so there is nothing to pause or resume.
    public void onPause() {
    }

    public void onResume() {
    }

    public void publish(final PublisherKit publisher) {
        synchronized (ROOMS) {
            if (connection == null) {
                publisherError(publisher, OpentokError.ErrorCode.SessionNotConnected, "Session not connected");
                return;
            }
            if (publisher.stream != null) {
                return;
            }
            final Stream stream = new Stream(UUID.randomUUID().toString(), publisher, connection);
            publisher.stream = stream;
            streams.add(stream);
            post(this, new Runnable() {
                @Override
                public void run() {
                    if (publisher.getPublisherListener() != null) {
                        publisher.getPublisherListener().onStreamCreated(publisher, stream);
                    }
                }
            });
            for (Session other : ROOMS.get(sessionId)) {
                if (other != this) {
                    streamReceived(other, stream);
                }
            }
        }
    }

    public void unpublish(PublisherKit publisher) {
        synchronized (ROOMS) {
            if (publisher == null || publisher.stream == null || !streams.remove(publisher.stream)) {
                return;
            }
            dropStream(publisher.stream, ROOMS.get(sessionId));
        }
    }

    public void subscribe(final SubscriberKit subscriber) {
        synchronized (ROOMS) {
            if (connection == null) {
                subscriberError(subscriber, OpentokError.ErrorCode.SessionNotConnected, "Session not connected");
                return;
            }
            Stream stream = subscriber.getStream();
            boolean live = false;
            for (Session member : ROOMS.get(sessionId)) {
                live |= stream != null && member.streams.contains(stream);
            }
            if (!live) {
                subscriberError(subscriber, OpentokError.ErrorCode.StreamNotFound, "Stream not found");
                return;
            }
            subscribers.add(subscriber);
            post(this, new Runnable() {
                @Override
                public void run() {
                    if (subscriber.getSubscriberListener() != null) {
                        subscriber.getSubscriberListener().onConnected(subscriber);
                    }
                }
            });
        }
    }

    public void unsubscribe(SubscriberKit subscriber) {
        synchronized (ROOMS) {
            subscribers.remove(subscriber);
        }
    }

    public void sendSignal(final String type, final String data) {
        synchronized (ROOMS) {
            if (connection == null) {
                return;
            }
            final Connection sender = connection;
            for (final Session member : ROOMS.get(sessionId)) {
                post(member, new Runnable() {
                    @Override
                    public void run() {
                        if (member.signalListener != null) {
                            member.signalListener.onSignalReceived(member, type, data, sender);
                        }
                    }
                });
            }
        }
    }

    // Tells the stream's publisher it ended, the other sessions it dropped, their subscribers they lost it.
    private void dropStream(final Stream stream, List<Session> others) {
        final PublisherKit publisher = stream.publisher;
        publisher.stream = null;
        post(this, new Runnable() {
            @Override
            public void run() {
                if (publisher.getPublisherListener() != null) {
                    publisher.getPublisherListener().onStreamDestroyed(publisher, stream);
                }
            }
        });
        for (final Session other : others) {
            if (other == this) {
                continue;
            }
            post(other, new Runnable() {
                @Override
                public void run() {
                    if (other.sessionListener != null) {
                        other.sessionListener.onStreamDropped(other, stream);
                    }
                }
            });
            for (final SubscriberKit subscriber : new ArrayList<SubscriberKit>(other.subscribers)) {
                if (subscriber.getStream() == stream) {
                    other.subscribers.remove(subscriber);
                    post(other, new Runnable() {
                        @Override
                        public void run() {
                            if (subscriber.getSubscriberListener() != null) {
                                subscriber.getSubscriberListener().onDisconnected(subscriber);
                            }
                        }
                    });
                }
            }
        }
    }

    private static void streamReceived(final Session target, final Stream stream) {
        post(target, new Runnable() {
            @Override
            public void run() {
                if (target.sessionListener != null) {
                    target.sessionListener.onStreamReceived(target, stream);
                }
            }
        });
    }

    private void sessionError(OpentokError.ErrorCode code, String message) {
        final OpentokError error = new OpentokError(OpentokError.Domain.SessionErrorDomain, code, message);
        post(this, new Runnable() {
            @Override
            public void run() {
                if (sessionListener != null) {
                    sessionListener.onError(Session.this, error);
                }
            }
        });
    }

    private void publisherError(final PublisherKit publisher, OpentokError.ErrorCode code, String message) {
        final OpentokError error = new OpentokError(OpentokError.Domain.PublisherErrorDomain, code, message);
        post(this, new Runnable() {
            @Override
            public void run() {
                if (publisher.getPublisherListener() != null) {
                    publisher.getPublisherListener().onError(publisher, error);
                }
            }
        });
    }

    private void subscriberError(final SubscriberKit subscriber, OpentokError.ErrorCode code, String message) {
        final OpentokError error = new OpentokError(OpentokError.Domain.SubscriberErrorDomain, code, message);
        post(this, new Runnable() {
            @Override
            public void run() {
                if (subscriber.getSubscriberListener() != null) {
                    subscriber.getSubscriberListener().onError(subscriber, error);
                }
            }
        });
    }

    // Every callback goes to the main thread, in the order it was posted, never inside the call.
    private static void post(Session target, Runnable callback) {
        target.handler.post(callback);
    }
}
