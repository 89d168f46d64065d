// Stand-in for the OpenTok Android SDK's Stream (the video service can't be had here): one
// publisher's stream in a session id, made by Session.publish() with a unique id and its connection.
package com.opentok.android;

public class Stream {

    private final String streamId;
    final PublisherKit publisher;
    private final Connection connection;

    Stream(String streamId, PublisherKit publisher, Connection connection) {
        this.streamId = streamId;
        this.publisher = publisher;
        this.connection = connection;
    }

    public String getStreamId() {
        return streamId;
    }

    // The connection of the session that publishes it.
    public Connection getConnection() {
        return connection;
    }
}
