/*
 * Stores Wi-Fi credentials (an SSID and a password) as a Sugar ORM table, with Gson names for
 * JSON. find reads the first row, and saveIt writes through that same row when one exists, so
 * callers using these two methods work against a single stored record.
 */
package com.valtelix.veelio.models.settings;

import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;
import com.orm.dsl.Table;

import java.util.List;

@Table
public class Settings {

    //Attributes
    @SerializedName("ssid")
    private String ssid;

    @SerializedName("wifiPassword")
    private String wifiPassword;

    //Constructor
    public Settings() {}
    public Settings(String ssid, String wifiPassword) {
        this.ssid = ssid;
        this.wifiPassword = wifiPassword;
    }

    //Getters & Setters
    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getWifiPassword() {
        return wifiPassword;
    }

    public void setWifiPassword(String wifiPassword) {
        this.wifiPassword = wifiPassword;
    }

    //Functions
    public Settings find() {
        // The clause matches every row and keeps only the first; an empty table gives no element
        // and the method returns null.
        List<Settings> itemsInBDD = SugarRecord.find(Settings.class, "1 = 1 LIMIT 1");
        if (itemsInBDD != null && itemsInBDD.size() > 0) {
            return itemsInBDD.get(0);
        } else {
            return null;
        }
    }
    public long saveIt() {
        List<Settings> itemsInBDD = SugarRecord.find(Settings.class, "1 = 1 LIMIT 1");
        Settings objectToSave = this;
        // An existing row is overwritten instead of inserting this object, so saving twice updates
        // one row rather than adding a second; the id from SugarRecord.save is returned.
        if (itemsInBDD != null && itemsInBDD.size() > 0) {
            Settings itemInBDD = itemsInBDD.get(0);
            itemInBDD.setSsid(this.ssid);
            itemInBDD.setWifiPassword(this.wifiPassword);
            objectToSave = itemInBDD;
        }
        return SugarRecord.save(objectToSave);
    }
}
