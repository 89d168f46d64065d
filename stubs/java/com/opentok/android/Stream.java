// Stand-in for the OpenTok Android SDK's Stream (the video service can't be had here): one
// publisher's stream in a session id, made by Session.publish() with a unique id.
package com.opentok.android;

public class Stream {

    private final String streamId;
    final PublisherKit publisher;

    Stream(String streamId, PublisherKit publisher) {
        this.streamId = streamId;
        this.publisher = publisher;
    }

    public String getStreamId() {
        return streamId;
    }
}
