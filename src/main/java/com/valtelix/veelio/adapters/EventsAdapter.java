/*
 * Lists events with their rooms for EventActivity, showing the name, day and time, plus a button
 * whose action depends on whether the current user is a host. Hosts go straight to
 * EventDetailActivity_ with the room and event as extras. Other users are routed by their
 * invitation status, and when none applies a dialog offers to request access. requestAccess posts
 * that request, marks the event as processing in the shared list, then finishes the hosting
 * activity.
 */
package com.valtelix.veelio.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import cn.carbs.android.library.MDDialog;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.valtelix.veelio.EventActivity;
import com.valtelix.veelio.EventDetailActivity_;
import com.valtelix.veelio.MyApplication;
import com.valtelix.veelio.R;
import com.valtelix.veelio.api.EventAPI;
import com.valtelix.veelio.controllers.UserController;
import com.valtelix.veelio.models.event.Event;
import com.valtelix.veelio.models.event.EventWithRoom;
import com.valtelix.veelio.models.user.User;
import com.valtelix.veelio.utils.Utils;
import com.valtelix.veelio.utils.constants;
import com.valtelix.veelio.utils.controls.MyButton;
import com.valtelix.veelio.utils.controls.MyTextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EventsAdapter extends BaseAdapter {

    /**
     * Used as the inflation context, as the dialog context and as the target of startActivity and
     * finish.
     */
    private EventActivity activity;
    private int layout;
    private List<EventWithRoom> items;
    /**
     * Must be non-null, because getHost is read for every row and every click.
     */
    private User myUser;

    public EventsAdapter(EventActivity activity, int resource, List<EventWithRoom> objects, User myUser) {
        this.activity = activity;
        layout = resource;
        items = objects;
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

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View v, ViewGroup parent) {

        View row = v;

        // Recycled rows are reused, so every view that depends on the item is set again on each
        // call.
        if (row == null) {

            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(layout, null);
        }

        final EventWithRoom item = items.get(position);

        if (item != null) {

            MyTextView textTitle = row.findViewById(R.id.textName);

            // A missing name shows "-".
            if(item.getName() != null){
                textTitle.setText(item.getName());
            } else {
                textTitle.setText("-");
            }

            MyTextView textDate = row.findViewById(R.id.textDate);
            MyTextView textHour = row.findViewById(R.id.textHour);

            // Day and time come from the same scheduled value, formatted with a Spanish locale:
            // day with an abbreviated Spanish month name, and a 24-hour clock time.
            if(item.getScheduledDate() != null) {
                DateFormat dateformat = new SimpleDateFormat("dd MMM", new Locale("es","ES"));
                textDate.setText(dateformat.format(item.getScheduledDate()));
                DateFormat hourformat = new SimpleDateFormat("HH:mm", new Locale("es","ES"));
                textHour.setText(hourformat.format(item.getScheduledDate()));
            }

            LinearLayout viewBtns = row.findViewById(R.id.viewBtns);

            if(!myUser.getHost()){
                viewBtns.setVisibility(View.GONE);
            }

            viewBtns.setVisibility(View.GONE);

            // The label depends only on the user's host flag, not on the event.
            MyButton btnEvent = row.findViewById(R.id.btnEvent);
            if(myUser.getHost()){
                btnEvent.setText(Utils.getString(R.string.start_event));
            } else {
                btnEvent.setText(Utils.getString(R.string.assist));
            }

            // The listener captures this row's item, so a recycled row gets a new listener bound
            // to its current event.
            btnEvent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(activity, EventDetailActivity_.class);
                    intent.putExtra("room", item.getRoom());
                    intent.putExtra("event", item);

                    // Hosts skip the invitation check entirely.
                    if(myUser.getHost()){
                        activity.startActivity(intent);
                    } else {
                        // For non-hosts, processing and rejected only show a toast, and accepted
                        // opens the detail screen as for a host. Any other value shows the
                        // request-access dialog.
                        switch (item.getInvitation()){
                            case constants.INVITATION_STATUS_PROCESSING:
                                Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.processing_invitation));
                                break;
                            case constants.INVITATION_STATUS_ACCEPTED:
                                activity.startActivity(intent);
                                break;
                            case constants.INVITATION_STATUS_REJECTED:
                                Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.invitation_rejected));
                                break;
                            default:

                                // Confirming calls requestAccess for this row's event; the cancel
                                // listener does nothing here.
                                new MDDialog.Builder(activity)
                                        .setMessages(new String[]{Utils.getString(R.string.request_access_text)})
                                        .setTitle("")
                                        .setNegativeButton(Utils.getString(R.string.cancel), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                            }
                                        })
                                        .setPositiveButton(Utils.getString(R.string.accept), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                requestAccess(item);
                                            }
                                        })
                                        .setPrimaryTextColor(ContextCompat.getColor(activity, R.color.colorPrimary))
                                        .setWidthMaxDp(600)
                                        .create().show();
                                break;
                        }
                    }

                }
            });

            return row;

        } else {
            return null;
        }

    }

    /**
     * Sends the access request to a path built from the event id, so id 42 gives
     * "events/42/access-request". It carries the user's bearer authorization and the event as the
     * body. The spinner is dismissed in both callbacks.
     */
    private void requestAccess(EventWithRoom myEvent){

        final KProgressHUD hud = KProgressHUD.create(activity).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).show();

        EventAPI service = Utils.getRetroFitBuilder().create(EventAPI.class);
        Call<Void> call = service.requestInvitation("events/" + myEvent.getId() + "/access-request", UserController.getController().getAuthorizationBearer(), myEvent);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {

                hud.dismiss();

                if (response.isSuccessful()) {

                    Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.invitation_requested));

                    // On success the list is searched by id. The first match is marked as
                    // processing and its slot is set to myEvent, then the loop stops, so only one
                    // entry changes even if ids repeat.
                    for (int i = 0; i < items.size(); i++){
                        Event auxEvent = items.get(i);
                        if(auxEvent.getId().equals(myEvent.getId())){
                            auxEvent.setInvitation(constants.INVITATION_STATUS_PROCESSING);
                            items.set(i, myEvent);
                            break;
                        }
                    }

                    // After a successful request, the hosting EventActivity is closed.
                    activity.finish();

                } else {
                    Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.general_error));
                }
            }
            // A network failure shows only the general error and leaves the list unchanged.
            @Override
            public void onFailure(Call<Void>call, Throwable t) {

                hud.dismiss();

                Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.general_error));

            }
        });
    }

}
