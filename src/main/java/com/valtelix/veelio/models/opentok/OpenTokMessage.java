/*
 * Chat message model that Gson reads from JSON, where each field maps to the JSON key of the same
 * name. initWithJsonString ignores the fields of the instance it is called on and returns a
 * separate parsed object, or null when parsing fails.
 */
package com.valtelix.veelio.models.opentok;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class OpenTokMessage {

    @SerializedName("messageID")
    private Long messageID;
    @SerializedName("userID")
    private Long userID;
    @SerializedName("userName")
    private String userName;
    @SerializedName("messageText")
    private String messageText;
    /**
     * The send time is kept as the raw text from the JSON, and nothing here parses it.
     */
    @SerializedName("sendedAt")
    private String sendedAt;
    /**
     * This is a Boolean wrapper, so it stays null when the key is absent from the JSON.
     */
    @SerializedName("isHost")
    private Boolean isHost;
    @SerializedName("userAvatar")
    private String userAvatar;

    /**
     * This method acts as a factory: its result never shares state with this instance. Malformed
     * JSON, or any other exception Gson raises, is logged under the tag "Error Json" and returns
     * null. A null input string also gives null, because Gson returns null for it, so callers must
     * always check the result.
     */
    public OpenTokMessage initWithJsonString(String jsonString){

        OpenTokMessage msg;

        try {
            Gson gson = new Gson();
            msg = gson.fromJson(jsonString, OpenTokMessage.class);
        } catch (Exception e) {
            Log.e("Error Json", e.toString());
            msg = null;
        }

        return msg;
    }

    public Long getMessageID() {
        return messageID;
    }

    public void setMessageID(Long messageID) {
        this.messageID = messageID;
    }

    public Long getUserID() {
        return userID;
    }

    public void setUserID(Long userID) {
        this.userID = userID;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public String getSendedAt() {
        return sendedAt;
    }

    public void setSendedAt(String sendedAt) {
        this.sendedAt = sendedAt;
    }

    public Boolean getIsHost() {
        return isHost;
    }

    public void setIsHost(Boolean isHost) {
        this.isHost = isHost;
    }

    public String getUserAvatar() {
        return userAvatar;
    }

    public void setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
    }
}
