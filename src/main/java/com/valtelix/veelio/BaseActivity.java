package com.valtelix.veelio;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.valtelix.veelio.controllers.UserController;

import java.util.Locale;

public class BaseActivity extends AppCompatActivity {

    /**
     * The user's language is applied before the layout is inflated, to this screen and to the
     * application's resources that Utils.getString reads.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Locale locale = new Locale(UserController.getController().getLanguage());
        applyLocale(getResources(), locale);
        applyLocale(MyApplication.getAppContext().getResources(), locale);
        super.onCreate(savedInstanceState);
    }

    private static void applyLocale(Resources resources, Locale locale) {
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
