/*
 * Room metadata as the REST API sends it, with JSON keys that match the field names. It is also
 * passed between Android components as a Parcelable, and @Table marks it for Sugar ORM storage.
 * Every field is a nullable wrapper or string. The coordinates are stored as text and turned into
 * Double only when asked for, giving null when that fails. The parcel constructor must read the
 * fields in exactly the order that writeToParcel writes them.
 */
package com.valtelix.veelio.models.room;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.orm.dsl.Table;

/**
 * Clase con la información de los metadatos que tiene el objeto en la API.
 * Se siguen los nombres como vienen en la API REST
 *
 */
@Table
public class MetaData implements Parcelable {

    @SerializedName("meters")
    private Long meters;
    @SerializedName("rooms")
    private Long rooms;
    @SerializedName("floor")
    private String floor;
    @SerializedName("type")
    private String type;
    @SerializedName("floorplan")
    private String floorplan;
    @SerializedName("status")
    private String status;
    @SerializedName("antiquity")
    private String antiquity;
    @SerializedName("orientation")
    private String orientation;
    @SerializedName("hotwater")
    private Boolean hotwater;
    @SerializedName("heating")
    private String heating;
    @SerializedName("elevator")
    private Boolean elevator;
    @SerializedName("garage")
    private Boolean garage;
    @SerializedName("price")
    private Long price;
    @SerializedName("address")
    private String address;
    /**
     * latitude and longitude are held as strings exactly as received; getLatitudeDouble and
     * getLongitudeDouble turn them into numbers.
     */
    @SerializedName("latitude")
    private String latitude;
    @SerializedName("longitude")
    private String longitude;
    @SerializedName("ref")
    private String ref;


    //----------------------------------------------------------------------------------------------
    // Init

    public MetaData(){

    }


    //----------------------------------------------------------------------------------------------
    // Getters & Setters


    public Long getMeters() {
        return meters;
    }


    public void setMeters(Long meters) {
        this.meters = meters;
    }


    public Long getRooms() {
        return rooms;
    }


    public void setRooms(Long rooms) {
        this.rooms = rooms;
    }


    public String getFloor() {
        return floor;
    }


    public void setFloor(String floor) {
        this.floor = floor;
    }


    public String getType() {
        return type;
    }


    public void setType(String type) {
        this.type = type;
    }


    public String getFloorplan() {
        return floorplan;
    }


    public void setFloorplan(String floorplan) {
        this.floorplan = floorplan;
    }


    public String getStatus() {
        return status;
    }


    public void setStatus(String status) {
        this.status = status;
    }


    public String getAntiquity() {
        return antiquity;
    }


    public void setAntiquity(String antiquity) {
        this.antiquity = antiquity;
    }


    public String getOrientation() {
        return orientation;
    }


    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }


    public Boolean getHotwater() {
        return hotwater;
    }


    public void setHotwater(Boolean hotwater) {
        this.hotwater = hotwater;
    }


    public String getHeating() {
        return heating;
    }


    public void setHeating(String heating) {
        this.heating = heating;
    }


    public Boolean getElevator() {
        return elevator;
    }


    public void setElevator(Boolean elevator) {
        this.elevator = elevator;
    }


    public Boolean getGarage() {
        return garage;
    }


    public void setGarage(Boolean garage) {
        this.garage = garage;
    }


    public Long getPrice() {
        return price;
    }


    public void setPrice(Long price) {
        this.price = price;
    }


    public String getAddress() {
        return address;
    }


    public void setAddress(String address) {
        this.address = address;
    }


    public String getLatitude() {
        return latitude;
    }


    /**
     * A null latitude makes parseDouble throw NullPointerException, and non-numeric text makes it
     * throw NumberFormatException; both are caught here and return null. For example, "40.41"
     * gives 40.41, " 40.41 " also gives 40.41 because surrounding whitespace is trimmed, and "N40"
     * gives null.
     */
    public Double getLatitudeDouble() {
        Double result = null;
        try {
            result = Double.parseDouble(latitude);
        } catch (Exception e) {
            result = null;
        }
        return result;
    }


    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }


    public String getLongitude() {
        return longitude;
    }


    /**
     * Same conversion and null rules as getLatitudeDouble, applied to longitude.
     */
    public Double getLongitudeDouble() {
        Double result = null;
        try {
            result = Double.parseDouble(longitude);
        } catch (Exception e) {
            result = null;
        }
        return result;
    }


    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }


    public String getRef() {
        return ref;
    }


    public void setRef(String ref) {
        this.ref = ref;
    }


    //----------------------------------------------------------------------------------------------
    // Parcelable

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Long and Boolean fields use writeValue because it tags the type and accepts null.
        // writeString stores null strings itself. The flags argument is not used. This order is
        // the parcel layout.
        dest.writeValue(this.meters);
        dest.writeValue(this.rooms);
        dest.writeString(this.floor);
        dest.writeString(this.type);
        dest.writeString(this.floorplan);
        dest.writeString(this.status);
        dest.writeString(this.antiquity);
        dest.writeString(this.orientation);
        dest.writeValue(this.hotwater);
        dest.writeString(this.heating);
        dest.writeValue(this.elevator);
        dest.writeValue(this.garage);
        dest.writeValue(this.price);
        dest.writeString(this.address);
        dest.writeString(this.latitude);
        dest.writeString(this.longitude);
        dest.writeString(this.ref);
    }


    /**
     * The fields are read back in the same sequence writeToParcel uses. If a field is added or
     * moved on only one side, every later value shifts, and a cast such as (Long) can then fail.
     */
    protected MetaData(Parcel in) {
        // readValue returns null for a null written by writeValue, so the casts pass nulls through
        // unchanged.
        this.meters = (Long) in.readValue(Long.class.getClassLoader());
        this.rooms = (Long) in.readValue(Long.class.getClassLoader());
        this.floor = in.readString();
        this.type = in.readString();
        this.floorplan = in.readString();
        this.status = in.readString();
        this.antiquity = in.readString();
        this.orientation = in.readString();
        this.hotwater = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.heating = in.readString();
        this.elevator = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.garage = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.price = (Long) in.readValue(Long.class.getClassLoader());
        this.address = in.readString();
        this.latitude = in.readString();
        this.longitude = in.readString();
        this.ref = in.readString();
    }


    /**
     * Android looks up this static CREATOR field by name to rebuild MetaData from a parcel;
     * newArray supplies typed arrays of the given size.
     */
    public static final Parcelable.Creator<MetaData> CREATOR = new Parcelable.Creator<MetaData>() {
        @Override
        public MetaData createFromParcel(Parcel source) {
            return new MetaData(source);
        }

        @Override
        public MetaData[] newArray(int size) {
            return new MetaData[size];
        }
    };

}
