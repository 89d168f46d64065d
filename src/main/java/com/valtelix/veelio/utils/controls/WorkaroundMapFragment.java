/*
 * Wraps the map's view in a frame layout that sees every touch before the map does. The layout
 * calls the listener when a touch goes down and when it comes up.
 */
package com.valtelix.veelio.utils.controls;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * A map fragment that tells its listener when the map is touched, so that a scroll view around it
 * can stop taking the gesture.
 */
public class WorkaroundMapFragment extends SupportMapFragment {

    /**
     * May be null. Touches are then passed on without any call.
     */
    private OnTouchListener listener;

    public interface OnTouchListener {
        void onTouch();
    }

    public void setListener(OnTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TouchableWrapper wrapper = new TouchableWrapper(getActivity());
        // The map view from SupportMapFragment becomes the wrapper's only child, so every touch
        // that reaches the map passes through dispatchTouchEvent first.
        wrapper.addView(super.onCreateView(inflater, container, savedInstanceState));
        return wrapper;
    }

    private class TouchableWrapper extends FrameLayout {

        TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            if (listener != null && (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP)) {
                listener.onTouch();
            }
            // The event is always passed on, so the map still pans and zooms. The listener is only
            // told about the touch; it does not consume it.
            return super.dispatchTouchEvent(event);
        }
    }
}
