/*
 * Holds a user as Gson reads it from the API, stores it in the local database through Sugar, and
 * passes it between screens as a Parcelable. saveIt writes the avatar row before the user row. The
 * Parcel form carries every field, password and token included, in one order that the Parcel
 * constructor must read back unchanged.
 */
package com.valtelix.veelio.models.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;
import com.orm.dsl.Table;
import com.valtelix.veelio.models.general.Asset;

/**
 * A user of the API. The session's user is stored with Sugar under its server id.
 */
@Table
public class User implements Parcelable {

    /**
     * Boxed Long, written with writeValue so that a user without an id keeps null across a Parcel.
     */
    @SerializedName("id")
    private Long id;
    @SerializedName("name")
    private String name;
    @SerializedName("surname")
    private String surname;
    @SerializedName("email")
    private String email;
    @SerializedName("phone")
    private String phone;
    @SerializedName("password")
    private String password;
    @SerializedName("token")
    private String token;
    @SerializedName("locale")
    private String locale;
    /**
     * Boxed so that the JSON can leave it out. Callers read it through getHost, which maps null to
     * false.
     */
    @SerializedName("host")
    private Boolean host;
    @SerializedName("avatar")
    private Asset avatar;

    public User() {
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    /**
     * A user that the API does not mark as host is a guest.
     */
    public Boolean getHost() {
        // Unboxes only after the null check, so a null host gives false instead of a
        // NullPointerException.
        return host != null && host;
    }

    public Asset getAvatar() {
        return avatar;
    }

    /**
     * Stores the user under its server id, replacing an earlier copy. The avatar is saved first,
     * because the user's row keeps the avatar's id.
     */
    public long saveIt() {
        // A user without an avatar saves only its own row.
        if (avatar != null) {
            SugarRecord.save(avatar);
        }
        // Returns the id that Sugar gives for the saved user row.
        return SugarRecord.save(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.id);
        dest.writeString(this.name);
        dest.writeString(this.surname);
        dest.writeString(this.email);
        dest.writeString(this.phone);
        dest.writeString(this.password);
        dest.writeString(this.token);
        dest.writeString(this.locale);
        // writeValue keeps null apart from false, and the constructor reads it back as a Boolean.
        dest.writeValue(this.host);
        // Asset is itself Parcelable. Its class name is stored, so readParcelable rebuilds it, or
        // gives null if there was none.
        dest.writeParcelable(this.avatar, flags);
    }

    protected User(Parcel in) {
        this.id = (Long) in.readValue(Long.class.getClassLoader());
        this.name = in.readString();
        this.surname = in.readString();
        this.email = in.readString();
        this.phone = in.readString();
        this.password = in.readString();
        this.token = in.readString();
        this.locale = in.readString();
        this.host = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.avatar = in.readParcelable(Asset.class.getClassLoader());
    }

    /**
     * Event and Room use this to rebuild their user lists through createTypedArrayList.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
