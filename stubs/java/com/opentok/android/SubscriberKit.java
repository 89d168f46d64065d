// Stand-in for the OpenTok Android SDK's SubscriberKit (the video service can't be had here): what a
// Session subscribes to another's Stream with; its view is a plain coloured FrameLayout.
package com.opentok.android;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

public class SubscriberKit {

    public interface SubscriberListener {
        void onConnected(SubscriberKit subscriberKit);

        void onDisconnected(SubscriberKit subscriberKit);

        void onError(SubscriberKit subscriberKit, OpentokError opentokError);
    }

    protected final Context context;
    private final Stream stream;
    private final BaseVideoRenderer renderer = new BaseVideoRenderer();
    private SubscriberListener subscriberListener;
    private boolean subscribeToAudio = true;
    private boolean subscribeToVideo = true;
    private FrameLayout view;

    protected SubscriberKit(Context context, Stream stream) {
        this.context = context;
        this.stream = stream;
    }

    public Stream getStream() {
        return stream;
    }

    public void setSubscriberListener(SubscriberListener listener) {
        this.subscriberListener = listener;
    }

    SubscriberListener getSubscriberListener() {
        return subscriberListener;
    }

    public void setSubscribeToAudio(boolean subscribeToAudio) {
        this.subscribeToAudio = subscribeToAudio;
    }

    public void setSubscribeToVideo(boolean subscribeToVideo) {
        this.subscribeToVideo = subscribeToVideo;
        paint();
    }

    public BaseVideoRenderer getRenderer() {
        return renderer;
    }

    public View getView() {
        if (view == null) {
            view = new FrameLayout(context);
            paint();
        }
        return view;
    }

    private void paint() {
        if (view != null) {
            view.setBackgroundColor(subscribeToVideo ? Color.rgb(0x20, 0x70, 0x50) : Color.BLACK);
        }
    }
}
