/*
 * Shows the splash layout for one second, then opens MainActivity_ and finishes itself. The delay
 * runs on a java.util.Timer created after the views are bound, so the task and its startActivity
 * call run on the timer's background thread.
 */
package com.valtelix.veelio;

import android.content.Intent;

import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_splash)
public class SplashActivity extends BaseActivity {

    private static final long SPLASH_SCREEN_DELAY = 1000;

    private Timer timer;

    @AfterViews
    protected void init(){
        TimerTask task = new TimerTask() {
            @Override
            public void run() {

                Intent intent = new Intent(SplashActivity.this, MainActivity_.class);
                startActivity(intent);
                finish();

            }
        };

        timer = new Timer();
        timer.schedule(task, SPLASH_SCREEN_DELAY);
    }

    @Override
    protected void onDestroy() {
        // Leaving the splash, or its own finish(), ends the timer and its thread.
        timer.cancel();
        super.onDestroy();
    }

}
