/*
 * Binds each room member to a reused row. The avatar is loaded with Glide, falling back to a
 * default icon, and name, email and phone are each shown only when present. Hosts keep the row's
 * edit and delete buttons; for all other users the button container is hidden.
 */
package com.valtelix.veelio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.valtelix.veelio.R;
import com.valtelix.veelio.RoomDetailActivity;
import com.valtelix.veelio.models.user.User;
import com.valtelix.veelio.utils.controls.MyTextView;

import java.util.List;

public class RoomDetailUsersAdapter extends BaseAdapter {

    private RoomDetailActivity activity;
    private int layout;
    private List<User> items;
    private User myUser;

    public RoomDetailUsersAdapter(RoomDetailActivity activity, int layout, List<User> items, User myUser) {
        this.activity = activity;
        this.layout = layout;
        this.items = items;
        this.myUser = myUser;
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
        View vi=v;
        if(v==null) {

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi=inflater.inflate(layout, null);
        }

        // The list must hold a User at this position; getCount uses the same list's size.
        final User item = items.get(position);
        if (item != null) {

            ImageView imageAvatar = vi.findViewById(R.id.imageAvatar);
            if (item.getAvatar() != null && item.getAvatar().getUrlImage() != null) {
                // The default icon shows while the avatar downloads. centerCrop fills the view and
                // crossFade fades the image in.
                Glide.with(activity).load(item.getAvatar().getUrlImage()).centerCrop().placeholder(R.mipmap.user_default_icon).crossFade().into(imageAvatar);
            } else {
                // A recycled row may still have a Glide request pending for a previous member.
                // Clearing it first stops that load from replacing the default icon set on the
                // next line.
                Glide.clear(imageAvatar);
                imageAvatar.setImageResource(R.mipmap.user_default_icon);
            }

            MyTextView textName = vi.findViewById(R.id.textName);
            if (item.getName() != null) {
                // Visibility is set in both branches because the row may be reused from a member
                // whose field was present or missing, and a stale state would otherwise carry
                // over.
                textName.setVisibility(View.VISIBLE);
                textName.setText(item.getName());
            } else {
                textName.setVisibility(View.GONE);
            }

            MyTextView textEmail = vi.findViewById(R.id.textEmail);
            if (item.getEmail() != null) {
                textEmail.setVisibility(View.VISIBLE);
                textEmail.setText(item.getEmail());
            } else {
                textEmail.setVisibility(View.GONE);
            }

            MyTextView textPhone = vi.findViewById(R.id.textPhone);
            if (item.getPhone() != null) {
                textPhone.setVisibility(View.VISIBLE);
                textPhone.setText(item.getPhone());
            } else {
                textPhone.setVisibility(View.GONE);
            }

            // Only hosts see the edit and delete controls; for others the whole viewBtns container
            // is collapsed with GONE so it takes no space in the row.
            if (myUser.getHost()) {

                ImageButton btnEdit = vi.findViewById(R.id.btnEdit);
                btnEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });

                ImageButton btnDelete = vi.findViewById(R.id.btnDelete);
                btnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });
            } else {
                LinearLayout viewBtns = vi.findViewById(R.id.viewBtns);
                viewBtns.setVisibility(View.GONE);
            }

        } else {
            vi = null;
        }

        return vi;
    }
}
