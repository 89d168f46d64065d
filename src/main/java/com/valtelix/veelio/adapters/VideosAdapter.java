/*
 * Binds each video Asset to the fixed row_video layout, showing its name and description, or empty
 * text when they are absent. When the asset has a URL, tapping the row hands that URL to the
 * system with an ACTION_VIEW intent so another app can open it; rows without a URL get no click
 * listener.
 */
package com.valtelix.veelio.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valtelix.veelio.MyApplication;
import com.valtelix.veelio.R;
import com.valtelix.veelio.RoomDetailActivity;
import com.valtelix.veelio.models.general.Asset;

import java.util.List;

public class VideosAdapter extends BaseAdapter {

    private RoomDetailActivity activity;
    private List<Asset> items;

    public VideosAdapter(RoomDetailActivity activity, List<Asset> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        View vi = v;
        final Asset document = items.get(position);
        if (document != null) {
            // A row is inflated only for a non-null asset, using the application context's
            // inflater, so it takes the application theme rather than the activity's.
            if(vi == null) {
                LayoutInflater inflater = (LayoutInflater) MyApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi = inflater.inflate(R.layout.row_video, null);
            }

            TextView textTitle = vi.findViewById(R.id.textTitle);
            if (document.getName() != null) {
                textTitle.setText(document.getName());
            } else {
                textTitle.setText("");
            }

            TextView textSubtitle = vi.findViewById(R.id.textSubtitle);
            if (document.getDesc() != null) {
                textSubtitle.setText(document.getDesc());
            } else {
                textSubtitle.setText("");
            }

            if (document.getUrlImage() != null) {
                vi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        // Uri.parse accepts any string, so the URL is not checked here; the app
                        // that handles the intent decides what to do with it.
                        i.setData(Uri.parse(document.getUrlImage()));
                        activity.startActivity(i);
                    }
                });
            } else {
                // Clearing the listener matters for recycled rows, which may still carry one from
                // an asset that had a URL.
                vi.setOnClickListener(null);
            }
        } else {
            vi = null;
        }

        return vi;
    }
}
