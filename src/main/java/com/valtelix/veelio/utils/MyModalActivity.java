/*
 * Base activity that shows either a close button or an up arrow in the action bar, chosen by an
 * isModal flag from the launching intent, and finishes the activity from either control or the
 * back key. init must run before the options menu is created, because updateOptionsMenu reads
 * isModal while building the menu.
 */
package com.valtelix.veelio.utils;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.valtelix.veelio.BaseActivity;
import com.valtelix.veelio.R;

public class MyModalActivity extends BaseActivity {
    public Boolean isModal = false;

    protected void init(){
        //Get extras
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getBoolean returns false when the key is absent, so only an explicit true makes the
            // screen modal.
            isModal = extras.getBoolean("isModal");
        }
    }

    //---------------------------------------------------------------------------
    //OPTIONS MENU
    //---------------------------------------------------------------------------
    public Menu optionsMenu;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Store the menu variable in the global
        optionsMenu = menu;
        //Update options menu
        updateOptionsMenu();
        return true;
    }
    private void updateOptionsMenu() {
        //Clear all menu items
        optionsMenu.clear();
        //Show action bar
        getSupportActionBar().show();

        if (isModal) {
            //Hide Back Button
            getSupportActionBar().setHomeButtonEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            //Add close button
            MenuItem close = optionsMenu.add(Menu.NONE, 100, 0, getResources().getText(R.string.close));
            close.setIcon(R.mipmap.activity_close);
            close.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            //Show Back Button
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case 100:
                finish();
                result = true;
                break;
            // The up arrow, shown only when not modal, also just finishes instead of navigating to
            // a parent screen.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
