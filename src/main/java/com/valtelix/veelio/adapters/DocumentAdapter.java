/*
 * Builds one row per document asset for RoomDetailActivity, showing its name and description, and
 * makes the row open the asset's URL in an external viewer. Rows are recycled through the convert
 * view, so the texts and the click listener are set again on every call. A null asset yields no
 * row.
 */
package com.valtelix.veelio.adapters;

import android.annotation.SuppressLint;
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

public class DocumentAdapter extends BaseAdapter {

    private RoomDetailActivity activity;
    private List<Asset> items;

    public DocumentAdapter(RoomDetailActivity activity, List<Asset> items) {
        this.activity = activity;
        this.items = items;
    }

    /**
     * Returns the position itself, not the asset.
     */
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

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View v, ViewGroup parent) {

        final Asset document = items.get(position);

        if (document != null) {

            // A recycled row still carries the previous asset's text and listener. That is why
            // both text views fall back to "" and the listener is cleared below instead of being
            // left alone.
            View row = v;
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) MyApplication.getAppContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.row_document, null);
            }

            TextView textTitle = row.findViewById(R.id.textTitle);

            if(document.getName() != null){
                textTitle.setText(document.getName());
            } else {
                textTitle.setText("");
            }

            TextView textSubtitle = row.findViewById(R.id.textSubtitle);

            if(document.getDesc() != null){
                textSubtitle.setText(document.getDesc());
            } else {
                textSubtitle.setText("");
            }

            // Only assets with a URL are clickable. The URL goes to ACTION_VIEW through Uri.parse,
            // so the app that opens it depends on its scheme.
            if(document.getUrlImage() != null) {

                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(document.getUrlImage()));
                        activity.startActivity(i);
                    }
                });

            } else {
                // Clearing the listener stops a recycled row from opening the previous asset's
                // URL.
                row.setOnClickListener(null);
            }

            return row;

        } else {
            return null;
        }

    }

}
