/*
 * Turns a list of chat messages into rows, using one layout for the signed-in user's own messages
 * and another for everyone else's. Ownership is decided by comparing each message's user ID with
 * the user that UserController holds when the adapter is built, so that user must be set before
 * construction. Host messages get the primary-colour bubble, white text and host versions of the
 * disclosure icon. Other messages get a grey bordered bubble and grey text. The send time is
 * parsed from a text timestamp and formatted through Utils.
 */
package com.valtelix.veelio.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtelix.veelio.MyApplication;
import com.valtelix.veelio.R;
import com.valtelix.veelio.controllers.UserController;
import com.valtelix.veelio.models.opentok.OpenTokMessage;
import com.valtelix.veelio.models.user.User;
import com.valtelix.veelio.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ChatAdapter extends BaseAdapter {

    /**
     * Held by reference, so changes to the caller's list appear after notifyDataSetChanged.
     */
    private ArrayList<OpenTokMessage> items;
    /**
     * Captured once in the constructor; a later change of signed-in user does not reach this
     * adapter.
     */
    private User myUser;

    public ChatAdapter(ArrayList<OpenTokMessage> items) {
        this.items = items;
        this.myUser = UserController.getController().getUser();
    }

    /**
     * Returns the position itself, not the message.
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

    /**
     * A fresh row is inflated on every call because the layout depends on who sent the message, so
     * the recycled view v is not used. When the message or the user is missing, null is returned.
     */
    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View v, ViewGroup parent) {

        final OpenTokMessage message = items.get(position);

        View row = null;

        if (message != null && myUser != null) {

            // Defaults for a non-host message; both branches below overwrite the icon.
            int bubbleColor = R.drawable.my_edittext_gray_border;
            int textColor = R.color.colorTextGrey;
            int leftIcon = R.mipmap.disclosure_chat_right;

            LayoutInflater inflater = (LayoutInflater) MyApplication.getAppContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Ownership and host status combine into four icons. An own host message gets the
            // right host icon, someone else's host message the left host icon, and the two plain
            // cases get the plain right and left icons.
            if(message.getUserID().equals(myUser.getId())) {
                row = inflater.inflate(R.layout.row_chat_my_message, null);
                leftIcon = R.mipmap.disclosure_chat_right;
                if(message.getIsHost()){
                    leftIcon = R.mipmap.disclosure_chat_right_host;
                }
            } else {
                row = inflater.inflate(R.layout.row_chat_other_message, null);
                leftIcon = R.mipmap.disclosure_chat_left;
                if(message.getIsHost()){
                    leftIcon = R.mipmap.disclosure_chat_left_host;
                }
            }

            if(message.getIsHost()){
                bubbleColor = R.drawable.my_edittext_primary_color;
                textColor = R.color.white;
            }

            LinearLayout layoutBubble = row.findViewById(R.id.viewBubble);
            ImageView imageDisclosure = row.findViewById(R.id.imageDisclosure);
            TextView textName = row.findViewById(R.id.textName);
            TextView textMessage = row.findViewById(R.id.textMessage);
            TextView textDate = row.findViewById(R.id.textDate);

            layoutBubble.setBackgroundResource(bubbleColor);
            imageDisclosure.setImageResource(leftIcon);
            textName.setTextColor(MyApplication.getAppContext().getResources().getColor(textColor));
            textMessage.setTextColor(MyApplication.getAppContext().getResources().getColor(textColor));
            textDate.setTextColor(MyApplication.getAppContext().getResources().getColor(textColor));

            if(message.getUserName() != null){
                textName.setText(message.getUserName());
            }

            if(message.getMessageText() != null){
                textMessage.setText(message.getMessageText());
            }

            // The pattern reads text of the form yyyy-MM-ddTHH:mm:ss in the device's default time
            // zone. SimpleDateFormat.parse ignores trailing text such as fractions after the
            // seconds. Text that does not match leaves the date as inflated and only prints the
            // stack trace.
            if(message.getSendedAt() != null){
                SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                try {
                    String strDate = Utils.getTextTimeChatFrom(formater.parse(message.getSendedAt()));
                    textDate.setText(strDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

        }

        return row;
    }

}
