/*
 * Holds one room as Gson reads it from the API and as it is passed between screens in a Parcel.
 * The medias list mixes several kinds of images, and getImageThumb and getImageGallery pick them
 * out by their type string. writeToParcel and the Parcel constructor handle the fields in one
 * fixed order. A field added to one must be added to the other at the same place.
 */
package com.valtelix.veelio.models.room;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.valtelix.veelio.models.event.Event;
import com.valtelix.veelio.models.general.Asset;
import com.valtelix.veelio.models.user.User;
import com.valtelix.veelio.utils.constants;

import java.util.ArrayList;
import java.util.List;

/**
 * A room (property) with its files, events and users. invitation is this user's access state:
 * 1 processing, 2 accepted, 3 rejected, anything else not requested.
 */
public class Room implements Parcelable {

    /**
     * Boxed so that an absent id stays null; writeValue keeps it.
     */
    @SerializedName("id")
    private Long id;
    @SerializedName("title")
    private String title;
    @SerializedName("desc")
    private String desc;
    @SerializedName("metadata")
    private MetaData metadata;
    @SerializedName("company")
    private Company company;
    // Lists start empty so that a room without them in the JSON still has them.
    @SerializedName("medias")
    private List<Asset> medias = new ArrayList<>();
    @SerializedName("documents")
    private List<Asset> documents = new ArrayList<>();
    @SerializedName("videos")
    private List<Asset> videos = new ArrayList<>();
    @SerializedName("events")
    private List<Event> events = new ArrayList<>();
    @SerializedName("users")
    private List<User> users = new ArrayList<>();
    /**
     * A plain int, so a missing JSON value reads as 0, which counts as not requested.
     */
    @SerializedName("invitation")
    private int invitation;

    public Room() {
    }

    public Long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public MetaData getMetadata() {
        return metadata;
    }

    public Company getCompany() {
        return company;
    }

    public List<Asset> getMedias() {
        return medias;
    }

    public List<Asset> getDocuments() {
        return documents;
    }

    public List<Asset> getVideos() {
        return videos;
    }

    public List<Event> getEvents() {
        return events;
    }

    public List<User> getUsers() {
        return users;
    }

    public int getInvitation() {
        return invitation;
    }

    public void setInvitation(int invitation) {
        this.invitation = invitation;
    }

    /**
     * The first media of the thumbnail type, or null.
     */
    public Asset getImageThumb() {
        // Returns on the first match, so if two medias have the thumbnail type the later one is
        // ignored. The constant comes first in equals, so a media with no type is skipped rather
        // than throwing.
        for (Asset media : medias) {
            if (constants.ROOM_THUMB_IMAGE_TYPE.equals(media.getType())) {
                return media;
            }
        }
        return null;
    }

    /**
     * The medias of the gallery type, in their order.
     */
    public List<Asset> getImageGallery() {
        // Builds a new list on each call, so changing it does not touch medias. With medias typed
        // gallery, thumb, gallery, it returns the first and the third.
        List<Asset> gallery = new ArrayList<>();
        for (Asset media : medias) {
            if (constants.ROOM_GALLERY_IMAGE_TYPE.equals(media.getType())) {
                gallery.add(media);
            }
        }
        return gallery;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.id);
        dest.writeString(this.title);
        dest.writeString(this.desc);
        dest.writeParcelable(this.metadata, flags);
        dest.writeParcelable(this.company, flags);
        dest.writeTypedList(this.medias);
        dest.writeTypedList(this.documents);
        dest.writeTypedList(this.videos);
        // writeList stores each event with its class name, so an EventWithRoom in the list comes
        // back as an EventWithRoom.
        dest.writeList(this.events);
        dest.writeTypedList(this.users);
        dest.writeInt(this.invitation);
    }

    protected Room(Parcel in) {
        this.id = (Long) in.readValue(Long.class.getClassLoader());
        this.title = in.readString();
        this.desc = in.readString();
        this.metadata = in.readParcelable(MetaData.class.getClassLoader());
        this.company = in.readParcelable(Company.class.getClassLoader());
        // A list that writeTypedList wrote as null comes back null here, unlike the empty default.
        this.medias = in.createTypedArrayList(Asset.CREATOR);
        this.documents = in.createTypedArrayList(Asset.CREATOR);
        this.videos = in.createTypedArrayList(Asset.CREATOR);
        // readList appends to an existing list. The list is non-null here only because the field
        // initializer runs before this constructor body.
        in.readList(this.events, Event.class.getClassLoader());
        this.users = in.createTypedArrayList(User.CREATOR);
        this.invitation = in.readInt();
    }

    public static final Parcelable.Creator<Room> CREATOR = new Parcelable.Creator<Room>() {
        @Override
        public Room createFromParcel(Parcel source) {
            return new Room(source);
        }

        @Override
        public Room[] newArray(int size) {
            return new Room[size];
        }
    };
}
