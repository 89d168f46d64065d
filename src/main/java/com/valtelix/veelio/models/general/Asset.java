package com.valtelix.veelio.models.general;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;

/**
 * A file of the API: an image, document, video, logo or avatar. It is a SugarRecord so that a
 * user's avatar is stored with the user, and a missing avatar is stored as none.
 */
public class Asset extends SugarRecord implements Parcelable {

    @SerializedName("name")
    private String name;
    @SerializedName("desc")
    private String desc;
    @SerializedName("url")
    private String urlImage;
    @SerializedName("type")
    private String type;

    public Asset() {
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public String getUrlImage() {
        return urlImage;
    }

    public String getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.desc);
        dest.writeString(this.urlImage);
        dest.writeString(this.type);
    }

    protected Asset(Parcel in) {
        this.name = in.readString();
        this.desc = in.readString();
        this.urlImage = in.readString();
        this.type = in.readString();
    }

    public static final Parcelable.Creator<Asset> CREATOR = new Parcelable.Creator<Asset>() {
        @Override
        public Asset createFromParcel(Parcel source) {
            return new Asset(source);
        }

        @Override
        public Asset[] newArray(int size) {
            return new Asset[size];
        }
    };
}
