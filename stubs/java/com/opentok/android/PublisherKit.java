// Stand-in for the OpenTok Android SDK's PublisherKit (the service and native camera can't be had
// here): what a Session publishes; its view is a plain coloured FrameLayout, dark while video is off.
package com.opentok.android;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

public class PublisherKit {

    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisherKit, Stream stream);

        void onStreamDestroyed(PublisherKit publisherKit, Stream stream);

        void onError(PublisherKit publisherKit, OpentokError opentokError);
    }

    protected final Context context;
    private final BaseVideoRenderer renderer = new BaseVideoRenderer();
    private PublisherListener publisherListener;
    private boolean publishVideo = true;
    private boolean publishAudio = true;
    private FrameLayout view;
    Stream stream;

    protected PublisherKit(Context context) {
        this.context = context;
    }

    public void setPublisherListener(PublisherListener listener) {
        this.publisherListener = listener;
    }

    PublisherListener getPublisherListener() {
        return publisherListener;
    }

    public void setPublishVideo(boolean publishVideo) {
        this.publishVideo = publishVideo;
        paint();
    }

    public void setPublishAudio(boolean publishAudio) {
        this.publishAudio = publishAudio;
    }

    public BaseVideoRenderer getRenderer() {
        return renderer;
    }

    /**
     * The view is a plain FrameLayout coloured by the publishVideo flag, black when video is off.
     * The SDK's publisher view shows the camera frames instead.
     */
    public View getView() {
        if (view == null) {
            view = new FrameLayout(context);
            paint();
        }
        return view;
    }

    private void paint() {
        if (view != null) {
            view.setBackgroundColor(publishVideo ? Color.rgb(0x30, 0x60, 0x90) : Color.BLACK);
        }
    }
}
