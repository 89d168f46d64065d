package com.valtelix.veelio.models.opentok;

import com.google.gson.annotations.SerializedName;

/**
 * Session data for a live event: the video session's id and this user's token for it.
 */
public class OpenTok {

    @SerializedName("sessionID")
    private String sessionID;
    @SerializedName("token")
    private String token;

    public String getSessionID() {
        return sessionID;
    }

    public String getToken() {
        return token;
    }
}
