package com.valtelix.veelio.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valtelix.veelio.MyApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Utils {

    /**
     * Dates travel as local time without a zone, as the server writes them.
     */
    public static final String API_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    public static String getString(int id) {
        return MyApplication.getAppContext().getResources().getString(id);
    }

    /**
     * Resource id of the string with that name, or 0 when there is none.
     */
    public static int getStringID(String name) {
        Context context = MyApplication.getAppContext();
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    public static int getMipmapID(String name) {
        Context context = MyApplication.getAppContext();
        return context.getResources().getIdentifier(name, "mipmap", context.getPackageName());
    }

    /**
     * The base URL is the system property api.base.url when it is set, else the production one.
     * Callbacks run on the main thread, where they touch the views.
     */
    public static Retrofit getRetroFitBuilder() {
        Gson gson = new GsonBuilder().setDateFormat(API_DATE_FORMAT).create();
        final Handler mainThread = new Handler(Looper.getMainLooper());

        return new Retrofit.Builder()
                .baseUrl(System.getProperty("api.base.url", constants.API_BASE_URL))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        mainThread.post(command);
                    }
                })
                .build();
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * "HH:mm" for a message sent today, else "dd/MM/yyyy HH:mm".
     */
    public static String getTextTimeChatFrom(Date date) {
        Calendar sent = Calendar.getInstance();
        sent.setTime(date);
        Calendar today = Calendar.getInstance();
        boolean sameDay = sent.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && sent.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
        return new SimpleDateFormat(sameDay ? "HH:mm" : "dd/MM/yyyy HH:mm").format(date);
    }

    /**
     * The two largest units: 300 gives "5 min", 5400 "1 h 30 min", 90000 "1 d 1 h".
     */
    public static String getTextTimeFromSeconds(Long seconds) {
        long days = seconds / 86400;
        long hours = (seconds % 86400) / 3600;
        long minutes = (seconds % 3600) / 60;

        if (days > 0) {
            return days + " d" + (hours > 0 ? " " + hours + " h" : "");
        } else if (hours > 0) {
            return hours + " h" + (minutes > 0 ? " " + minutes + " min" : "");
        }
        return minutes + " min";
    }

    /**
     * Keeps the first length characters and marks the cut with "...".
     */
    public static String truncateString(String text, int length) {
        return text.length() > length ? text.substring(0, length) + "..." : text;
    }
}
