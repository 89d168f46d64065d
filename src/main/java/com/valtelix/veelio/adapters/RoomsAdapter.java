/*
 * Binds each Room to a reused card row. The row shows a thumbnail and company logo loaded with
 * Glide, a badge with the time until the room's earliest future event, the title, the price, a
 * metadata line, a shortened description and the media count. Tapping a row opens the room detail
 * at once for hosts; other users get there only with an accepted invitation, and otherwise see a
 * toast or a dialog offering to request access. requestAccess sends that request and, on success,
 * marks the matching room as processing in the activity's allMyRows list.
 */
package com.valtelix.veelio.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.carbs.android.library.MDDialog;

import com.bumptech.glide.Glide;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.valtelix.veelio.MainActivity;
import com.valtelix.veelio.MyApplication;
import com.valtelix.veelio.R;
import com.valtelix.veelio.RoomDetailActivity_;
import com.valtelix.veelio.api.RoomAPI;
import com.valtelix.veelio.controllers.UserController;
import com.valtelix.veelio.models.event.Event;
import com.valtelix.veelio.models.room.Room;
import com.valtelix.veelio.models.user.User;
import com.valtelix.veelio.utils.Utils;
import com.valtelix.veelio.utils.constants;
import com.valtelix.veelio.utils.controls.MyButton;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RoomsAdapter extends BaseAdapter {

    private MainActivity activity;
    private int layout;
    private ArrayList<Room> items;
    private User myUser;

    public RoomsAdapter(MainActivity activity, int layout, ArrayList<Room> items, User myUser) {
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
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(layout, null);
        }

        final Room room = items.get(position);
        if (room != null) {

            ImageView imageThumb = vi.findViewById(R.id.imageThumb);
            if (room.getImageThumb() != null && room.getImageThumb().getUrlImage() != null) {
                // The placeholder room image covers the time the thumbnail takes to download.
                Glide.with(activity).load(room.getImageThumb().getUrlImage()).centerCrop().placeholder(R.mipmap.placeholder_room).crossFade().into(imageThumb);
            } else {
                // Clearing the view cancels any load still pending from the room this recycled row
                // showed before, so that load cannot overwrite the placeholder.
                Glide.clear(imageThumb);
                imageThumb.setImageResource(R.mipmap.placeholder_room);
            }

            ImageView imageLogo = vi.findViewById(R.id.imageLogo);
            if (room.getCompany() != null && room.getCompany().getLogo() != null && room.getCompany().getLogo().getUrlImage() != null) {
                Glide.with(activity).load(room.getCompany().getLogo().getUrlImage()).centerCrop().crossFade().into(imageLogo);
            } else {
                Glide.clear(imageLogo);
                // Unlike the thumbnail, a missing logo leaves the view empty, with no placeholder.
                imageLogo.setImageDrawable(null);
            }

            MyButton btnNextEvent = vi.findViewById(R.id.btnNextEvent);
            if (room.getEvents() != null && room.getEvents().size() > 0) {
                // Find the earliest event still in the future
                Date now = new Date();
                // The loop keeps the earliest date strictly after now, and each event's scheduled
                // date must be non-null. For events at now−1h, now+2h and now+30min, the first is
                // skipped, the second becomes the candidate, and the third replaces it for being
                // earlier, so the badge counts down 30 minutes.
                Date nextEvent = null;
                for (Event event : room.getEvents()) {
                    if (nextEvent == null) {
                        if (event.getScheduledDate().after(now)) {
                            nextEvent = event.getScheduledDate();
                        }
                    } else if (event.getScheduledDate().after(now) && event.getScheduledDate().before(nextEvent)) {
                        nextEvent = event.getScheduledDate();
                    }
                }
                // Without any future event the badge is hidden, even when the room has past
                // events.
                if (nextEvent != null) {
                    btnNextEvent.setVisibility(View.VISIBLE);

                    // This gives whole seconds until the event. The long division truncates, so
                    // 90,999 ms becomes 90 s.
                    long differenceInMilliSeconds = nextEvent.getTime() - now.getTime();
                    Long differenceInSeconds = (differenceInMilliSeconds / 1000);
                    btnNextEvent.setText(Utils.getString(R.string.new_visit_in) + " " + Utils.getTextTimeFromSeconds(differenceInSeconds));
                } else {
                    btnNextEvent.setVisibility(View.GONE);
                }
            } else {
                btnNextEvent.setVisibility(View.GONE);
            }
            // The badge is display-only. Being unclickable, it does not take taps, so they reach
            // the row's own listener.
            btnNextEvent.setClickable(false);

            TextView textName = vi.findViewById(R.id.textName);
            if (room.getTitle() != null) {
                textName.setText(room.getTitle());
            } else {
                textName.setText("");
            }

            TextView textPrice = vi.findViewById(R.id.textPrice);
            TextView textMetaData = vi.findViewById(R.id.textMetaData);
            if (room.getMetadata() != null) {
                if (room.getMetadata().getPrice() != null && room.getMetadata().getPrice() > 0) {
                    // Groups thousands with the device locale's separator and shows no decimals,
                    // so 125000 becomes "125,000 €" in an English locale.
                    DecimalFormat df = new DecimalFormat("#,###");
                    textPrice.setVisibility(View.VISIBLE);
                    textPrice.setText(df.format(room.getMetadata().getPrice()) + " €");
                } else {
                    textPrice.setVisibility(View.GONE);
                }

                // Only parts that are present, and for the counts positive, are collected, then
                // joined with a spaced bar. For example, 80 meters, 3 rooms and floor F give "80m²
                // |  3 " plus the plural room label plus "  |  F". A room count of exactly 1 takes
                // the singular label instead.
                ArrayList<String> metadata = new ArrayList<String>();
                if (room.getMetadata().getMeters() != null && room.getMetadata().getMeters() > 0) {
                    metadata.add(room.getMetadata().getMeters() + "m²");
                }
                if (room.getMetadata().getRooms() != null && room.getMetadata().getRooms() > 0) {
                    metadata.add(room.getMetadata().getRooms() + " " + (room.getMetadata().getRooms() == 1 ? Utils.getString(R.string.room) : Utils.getString(R.string.rooms_name)));
                }
                if (room.getMetadata().getFloor() != null) {
                    metadata.add(room.getMetadata().getFloor());
                }
                if (metadata.size() > 0) {
                    textMetaData.setVisibility(View.VISIBLE);
                    textMetaData.setText(TextUtils.join("  |  ", metadata));
                } else {
                    textMetaData.setVisibility(View.GONE);
                }
            } else {
                textPrice.setVisibility(View.GONE);
                textMetaData.setVisibility(View.GONE);
            }

            TextView textDesc = vi.findViewById(R.id.textDesc);
            if (room.getDesc() != null) {
                // The description goes through Utils.truncateString with a limit of 100.
                textDesc.setText(Utils.truncateString(room.getDesc(), 100));
            } else {
                textDesc.setText("");
            }

            TextView textImagesCount = vi.findViewById(R.id.textImagesCount);
            // getMedias() must not be null. The count is written on every bind, as the row may be
            // reused.
            Integer imagesCount = room.getMedias().size();
            textImagesCount.setText(imagesCount + "");

            TextView textVideosCount = vi.findViewById(R.id.textVideosCount);
            // The videos counter is hidden on every bind.
            textVideosCount.setVisibility(View.GONE);

            // The intent is built once per bind and captured by the row's click listener, so the
            // Room it carries is the one bound here.
            Intent intent = new Intent(activity, RoomDetailActivity_.class);
            intent.putExtra("room", room);

            vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Hosts skip the invitation check entirely.
                    if (myUser.getHost()) {
                        activity.startActivity(intent);
                    } else {
                        // 1: pending, 2: accepted, 3: rejected, otherwise not requested yet
                        switch (room.getInvitation()) {
                            case constants.INVITATION_STATUS_PROCESSING:
                                Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.processing_invitation));
                                break;
                            case constants.INVITATION_STATUS_ACCEPTED:
                                activity.startActivity(intent);
                                break;
                            case constants.INVITATION_STATUS_REJECTED:
                                Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.invitation_rejected));
                                break;
                            // Statuses not matched above, including one never requested, open a
                            // confirmation dialog. Only its positive button calls requestAccess;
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
                                                requestAccess(room);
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

    private void requestAccess(Room room) {

        // The spinner is dismissed first in both callbacks, so it closes on success, on an HTTP
        // error and on a network failure alike.
        final KProgressHUD hud = KProgressHUD.create(activity)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .show();

        RoomAPI service = Utils.getRetroFitBuilder().create(RoomAPI.class);
        // The path embeds the room id, so an id of 7 gives "rooms/7/access-request"; the Room and
        // the current bearer token are passed along with it.
        Call<Void> call = service.requestInvitation("rooms/" + room.getId() + "/access-request", UserController.getController().getAuthorizationBearer(), room);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {

                hud.dismiss();
                // isSuccessful is true only for 2xx codes; anything else shows the general error
                // toast.
                if (response.isSuccessful()) {

                    Utils.showToast(MyApplication.getAppContext(), Utils.getString(R.string.invitation_requested));

                    // The update targets activity.allMyRows rather than this adapter's items
                    // field, and only the first room with a matching id is marked. Unlike the
                    // event version, the activity stays open, and no redraw is requested here.
                    for (int i=0; i < activity.allMyRows.size(); i++) {
                        Room myRoom = activity.allMyRows.get(i);
                        if (myRoom.getId().equals(room.getId())) {
                            myRoom.setInvitation(constants.INVITATION_STATUS_PROCESSING);
                            activity.allMyRows.set(i, myRoom);
                            break;
                        }
                    }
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
