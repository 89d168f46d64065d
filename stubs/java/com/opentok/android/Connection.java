// Stand-in for the OpenTok Android SDK's Connection (the video service can't be had here): one
// session's presence in a session id, made by Session.connect() with a unique id.
package com.opentok.android;

public class Connection {

    private final String connectionId;

    Connection(String connectionId) {
        this.connectionId = connectionId;
    }

    public String getConnectionId() {
        return connectionId;
    }
}
