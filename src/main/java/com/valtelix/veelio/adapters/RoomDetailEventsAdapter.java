/*
 * Binds each Event of a room to a reused row that shows its name and its scheduled day and hour,
 * and wires the row's buttons by whether the current user is a host. Hosts get an edit button that
 * opens the event editor for a result, and an event button that goes straight to the event detail.
 * Other users reach the detail only once their invitation is accepted; otherwise they see a toast,
 * or a dialog that offers to request access. requestAccess sends that request and, on success,
 * marks the event as processing in the shared items list and closes the hosting activity.
 */
package com.valtelix.veelio.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import cn.carbs.android.library.MDDialog;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.valtelix.veelio.EventCreationActivity_;
import com.valtelix.veelio.EventDetailActivity_;
import com.valtelix.veelio.MyApplication;
import com.valtelix.veelio.R;
import com.valtelix.veelio.RoomDetailActivity;
import com.valtelix.veelio.api.EventAPI;
import com.valtelix.veelio.controllers.UserController;
import com.valtelix.veelio.models.event.Event;
import com.valtelix.veelio.models.room.Room;
import com.valtelix.veelio.models.user.User;
import com.valtelix.veelio.utils.Utils;
import com.valtelix.veelio.utils.constants;
import com.valtelix.veelio.utils.controls.MyButton;
import com.valtelix.veelio.utils.controls.MyTextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RoomDetailEventsAdapter extends BaseAdapter {

    private RoomDetailActivity activity;
    private int layout;
    private List<Event> items;
    private Room room;
    private User myUser;

    public RoomDetailEventsAdapter(RoomDetailActivity activity, int layout, Room room, List<Event> items, User myUser) {
        this.activity = activity;
        this.layout = layout;
        // The caller's list reference is kept as is, with no copy made, so a status written back
        // by requestAccess is seen by anyone else holding the same list.
        this.items = items;
        this.room = room;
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
        // A recycled row is reused as passed in; only when there is none is the layout inflated.
        // With a null parent, the row's root layout params are not taken from the list view.
        if(v==null) {

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi=inflater.inflate(layout, null);
        }

        // The list must hold an element at this position; getCount reports the same list's size,
        // so the positions the list view asks for fall inside 0..size-1.
        final Event item = items.get(position);
        if (item != null) {

            MyTextView textName = vi.findViewById(R.id.textName);
            if (item.getName() != null) {
                textName.setText(item.getName());
            } else {
                textName.setText("-");
            }

            MyTextView textDate = vi.findViewById(R.id.textDate);
            MyTextView textHour = vi.findViewById(R.id.textHour);
            if (item.getScheduledDate() != null) {
                // Both formats use a Spanish locale, so the month abbreviation is Spanish whatever
                // the device language is. For example, an event on day 9 at 14:05 shows "09" plus
                // the abbreviated month, and "14:05" on a 24-hour clock.
                DateFormat dateFormat = new SimpleDateFormat("dd MMM", new Locale("es", "ES"));
                textDate.setText(dateFormat.format(item.getScheduledDate()));

                DateFormat hourFormat = new SimpleDateFormat("HH:mm", new Locale("es", "ES"));
                textHour.setText(hourFormat.format(item.getScheduledDate()));
            }

            // myUser.getHost() decides every host/visitor branch in this method. Hosts keep the
            // edit and delete buttons, while for everyone else the whole viewBtns container is
            // collapsed with GONE so it takes no space.
            if (myUser.getHost()) {

                ImageButton btnEdit = vi.findViewById(R.id.btnEdit);
                btnEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The editor receives the room's members minus the current user, matched
                        // by id, so each member's getId() must be non-null. A null or empty member
                        // list still yields an empty list, so the extra is never missing.
                        ArrayList<User> usersWithoutMe = new ArrayList<User>();
                        if (room.getUsers() != null && room.getUsers().size() > 0) {
                            for (User user : room.getUsers()) {
                                if (!user.getId().equals(myUser.getId())) {
                                    usersWithoutMe.add(user);
                                }
                            }
                        }

                        Intent intent = new Intent(activity, EventCreationActivity_.class);
                        intent.putExtra("visitors", usersWithoutMe);
                        intent.putExtra("event", item);
                        intent.putExtra("room", room);
                        intent.putExtra("isModal", true);
                        // A result from the edit screen comes back to the activity with request
                        // code INTENT_EVENT_CREATION, so its result handling must check for that
                        // value.
                        activity.startActivityForResult(intent, constants.INTENT_EVENT_CREATION);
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

            // One button serves both roles; only its label and the click branch below differ.
            MyButton btnEvent = vi.findViewById(R.id.btnEvent);
            if (myUser.getHost()) {
                btnEvent.setText(Utils.getString(R.string.start_event));
            } else {
                btnEvent.setText(Utils.getString(R.string.assist));
            }
            btnEvent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The detail intent is prepared before the role check, so the host path and
                    // the accepted-invitation path open the same screen with the same room and
                    // event.
                    Intent intent = new Intent(activity, EventDetailActivity_.class);
                    intent.putExtra("room", room);
                    intent.putExtra("event", item);

                    if (myUser.getHost()) {
                        activity.startActivity(intent);
                    } else {
                        // 1: pending, 2: accepted, 3: rejected, otherwise not requested yet
                        switch (item.getInvitation()) {
                            case constants.INVITATION_STATUS_PROCESSING:
                                Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.processing_invitation));
                                break;
                            case constants.INVITATION_STATUS_ACCEPTED:
                                activity.startActivity(intent);
                                break;
                            case constants.INVITATION_STATUS_REJECTED:
                                Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.invitation_rejected));
                                break;
                            // Any status not matched above, including one never requested, opens a
                            // confirmation dialog. Only the positive button calls requestAccess;
                            // the negative button's listener does nothing itself.
                            default:
                                new MDDialog.Builder(activity)
                                        .setMessages(new String[] {Utils.getString(R.string.request_access_text)})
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
                                        .create()
                                        .show();
                                break;
                        }
                    }
                }
            });

        } else {
            vi = null;
        }

        return vi;
    }

    private void requestAccess(Event event) {

        // The spinner is shown before the call is queued and is dismissed first in both callbacks,
        // so it goes away on success, on an HTTP error and on a network failure alike.
        final KProgressHUD hud = KProgressHUD.create(activity)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .show();

        EventAPI service = Utils.getRetroFitBuilder().create(EventAPI.class);
        // The path embeds the event id, so an id of 42 gives "events/42/access-request"; the Event
        // itself and the current bearer token are passed along with it.
        Call<Void> call = service.requestInvitation("events/" + event.getId() + "/access-request", UserController.getController().getAuthorizationBearer(), event);
        // enqueue runs the request asynchronously, and Retrofit on Android delivers these
        // callbacks on the main thread, which is why they can show toasts and touch the activity
        // directly.
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {

                hud.dismiss();
                // isSuccessful is true only for 2xx codes; any other status falls through to the
                // general error toast.
                if (response.isSuccessful()) {

                    Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.invitation_requested));

                    // Only the first event with a matching id is updated. The object is changed in
                    // place, so set stores the same reference back.
                    for (int i=0; i < items.size(); i++) {
                        Event myEvent = items.get(i);
                        if (myEvent.getId().equals(event.getId())) {
                            myEvent.setInvitation(constants.INVITATION_STATUS_PROCESSING);
                            items.set(i, myEvent);
                            break;
                        }
                    }

                    // The room detail screen is ended once the request succeeds; the adapter
                    // requests no redraw of its own before that.
                    activity.finish();
                } else {
                    Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.general_error));
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                hud.dismiss();
                Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.general_error));
            }
        });
    }
}
