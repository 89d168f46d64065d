package com.valtelix.veelio.models.dashboard;

import android.graphics.drawable.Drawable;

/**
 * One entry of the dashboard, mirrored from a drawer menu item.
 */
public class DashboardItem {

    private Drawable icon;
    private String title;
    private boolean enabled;

    public DashboardItem(Drawable icon, String title, boolean enabled) {
        this.icon = icon;
        this.title = title;
        this.enabled = enabled;
    }
}
