// Stand-in for the OpenTok Android SDK's Publisher (the service and native camera can't be had
// here): a PublisherKit built for the device camera; cycleCamera() switches front/back.
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class Publisher extends PublisherKit {

    private boolean frontCamera = true;

    private Publisher(Context context) {
        super(context);
    }

    public void cycleCamera() {
        frontCamera = !frontCamera;
        getView().setContentDescription(frontCamera ? "front camera" : "back camera");
    }

    @Override
    public View getView() {
        View view = super.getView();
        if (view.getContentDescription() == null) {
            view.setContentDescription(frontCamera ? "front camera" : "back camera");
        }
        return view;
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Publisher build() {
            return new Publisher(context);
        }
    }
}
