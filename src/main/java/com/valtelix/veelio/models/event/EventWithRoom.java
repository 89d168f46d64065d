/*
 * Adds the room the event takes place in, both from JSON and across a Parcel.
 */
package com.valtelix.veelio.models.event;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.valtelix.veelio.models.room.Room;

/**
 * An event together with the room it takes place in.
 */
public class EventWithRoom extends Event {

    @SerializedName("room")
    private Room room;

    public EventWithRoom() {
    }

    public Room getRoom() {
        return room;
    }

    public void setRoom(Room room) {
        this.room = room;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The room goes after the parent's fields, and the constructor reads it after super(in),
        // so both sides keep one order.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.room, flags);
    }

    protected EventWithRoom(Parcel in) {
        super(in);
        this.room = in.readParcelable(Room.class.getClassLoader());
    }

    /**
     * Hides Event's CREATOR. A Parcel that stored an EventWithRoom by class name finds this one,
     * so the room comes back too.
     */
    public static final Parcelable.Creator<EventWithRoom> CREATOR = new Parcelable.Creator<EventWithRoom>() {
        @Override
        public EventWithRoom createFromParcel(Parcel source) {
            return new EventWithRoom(source);
        }

        @Override
        public EventWithRoom[] newArray(int size) {
            return new EventWithRoom[size];
        }
    };
}
