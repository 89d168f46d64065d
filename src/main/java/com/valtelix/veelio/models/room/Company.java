/*
 * Holds a company with its logo, read from JSON and carried inside a Room's Parcel.
 */
package com.valtelix.veelio.models.room;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.valtelix.veelio.models.general.Asset;

public class Company implements Parcelable {

    @SerializedName("id")
    private Long id;
    @SerializedName("name")
    private String name;
    @SerializedName("logo")
    private Asset logo;

    public Company() {
    }

    public Asset getLogo() {
        return logo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads the fields back in this same order. The id uses writeValue
        // so that a null id survives.
        dest.writeValue(this.id);
        dest.writeString(this.name);
        // writeParcelable stores the logo's class name, or a null marker when there is no logo.
        // readParcelable with Asset's class loader then returns null for a missing logo.
        dest.writeParcelable(this.logo, flags);
    }

    protected Company(Parcel in) {
        this.id = (Long) in.readValue(Long.class.getClassLoader());
        this.name = in.readString();
        this.logo = in.readParcelable(Asset.class.getClassLoader());
    }

    public static final Parcelable.Creator<Company> CREATOR = new Parcelable.Creator<Company>() {
        @Override
        public Company createFromParcel(Parcel source) {
            return new Company(source);
        }

        @Override
        public Company[] newArray(int size) {
            return new Company[size];
        }
    };
}
