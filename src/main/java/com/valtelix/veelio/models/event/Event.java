/*
 * Holds an event as Gson reads it from JSON and passes it between screens as a Parcelable.
 * writeToParcel and the Parcel constructor must keep the same field order, because the Parcel is
 * read back by position. A subclass appends its own fields after these.
 */
package com.valtelix.veelio.models.event;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.valtelix.veelio.models.user.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A planned visit to a room with its visitors. invitation is this user's access state, as in
 * Room.
 */
public class Event implements Parcelable {

    /**
     * Boxed so that a missing id stays null; writeValue keeps that null across a Parcel.
     */
    @SerializedName("id")
    private Long id;
    @SerializedName("name")
    private String name;
    @SerializedName("scheduled_date")
    private Date scheduledDate;
    /**
     * Starts empty so that JSON without users still gives a list.
     */
    @SerializedName("users")
    private List<User> users = new ArrayList<>();
    @SerializedName("invitation")
    private int invitation;

    public Event() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getScheduledDate() {
        return scheduledDate;
    }

    public void setScheduledDate(Date scheduledDate) {
        this.scheduledDate = scheduledDate;
    }

    public List<User> getUsers() {
        return users;
    }

    public void setUsers(List<User> users) {
        this.users = users;
    }

    public int getInvitation() {
        return invitation;
    }

    public void setInvitation(int invitation) {
        this.invitation = invitation;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.id);
        dest.writeString(this.name);
        // A Date is not written directly. It travels as epoch milliseconds, or as null when unset,
        // and the constructor rebuilds it the same way.
        dest.writeValue(this.scheduledDate != null ? this.scheduledDate.getTime() : null);
        // A null list is written as null, and createTypedArrayList gives null back for it.
        dest.writeTypedList(this.users);
        dest.writeInt(this.invitation);
    }

    protected Event(Parcel in) {
        this.id = (Long) in.readValue(Long.class.getClassLoader());
        this.name = in.readString();
        Long time = (Long) in.readValue(Long.class.getClassLoader());
        this.scheduledDate = time != null ? new Date(time) : null;
        this.users = in.createTypedArrayList(User.CREATOR);
        this.invitation = in.readInt();
    }

    /**
     * The Parcel looks this up when it reads an Event back, as Room's readList of events does.
     */
    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel source) {
            return new Event(source);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };
}
