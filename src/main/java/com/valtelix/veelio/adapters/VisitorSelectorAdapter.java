/*
 * Lists candidate users as rows showing full name and email, for a visitor picker. When the
 * adapter's context is the visitor selector activity, tapping a row returns the tapped User as the
 * "visitor" extra with RESULT_OK and closes that screen; in any other context the tap does
 * nothing.
 */
package com.valtelix.veelio.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valtelix.veelio.MyApplication;
import com.valtelix.veelio.R;
import com.valtelix.veelio.VisitorSelector;
import com.valtelix.veelio.VisitorSelector_;
import com.valtelix.veelio.models.user.User;

import java.util.ArrayList;

public class VisitorSelectorAdapter extends BaseAdapter {

    private Context context;
    private int layout;
    private ArrayList<User> items;

    public VisitorSelectorAdapter(Context context, int layout, ArrayList<User> items) {
        this.context = context;
        this.layout = layout;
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
    public View getView(final int position, View v, ViewGroup parent) {
        View vi=v;
        if(v==null) {

            // Inflates only when no recycled row is passed in, using the application context's
            // inflater rather than the stored context.
            LayoutInflater inflater = (LayoutInflater) MyApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi=inflater.inflate(layout, null);
        }

        final User item = items.get(position);

        TextView textTitle = vi.findViewById(R.id.textTitle);
        // The title is set to the name first and overwritten with name plus surname when a surname
        // exists. trim removes the trailing space that an empty surname would leave.
        textTitle.setText(item.getName());
        if (item.getSurname() != null) {
            textTitle.setText((item.getName() + " " + item.getSurname()).trim());
        }

        TextView textSubtitle = vi.findViewById(R.id.textSubtitle);
        if (item.getEmail() != null) {
            textSubtitle.setText(item.getEmail());
        } else {
            textSubtitle.setText("");
        }

        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only an exact VisitorSelector_ context sends a result; any other class ignores
                // the tap.
                if (items != null && items.size() > 0 && context.getClass().equals(VisitorSelector_.class)) {
                    Intent resultIntent = new Intent();
                    // The User at the tapped position is put as the "visitor" extra, so it must be
                    // Parcelable or Serializable for putExtra to accept it.
                    resultIntent.putExtra("visitor", items.get(position));
                    ((VisitorSelector)context).setResult(Activity.RESULT_OK, resultIntent);
                    ((VisitorSelector)context).finish();
                }
            }
        });

        return vi;
    }
}
