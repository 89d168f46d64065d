/*
 * Holds the sign-up reply as Gson reads it: the created user, and a token that arrives as a
 * separate top-level field, apart from the user object.
 */
package com.valtelix.veelio.models.user.responses;

import com.google.gson.annotations.SerializedName;
import com.valtelix.veelio.models.user.User;

public class SignupResponse {

    @SerializedName("user")
    private User user;
    @SerializedName("token")
    private String token;

    public User getUser() {
        return user;
    }

    public String getToken() {
        return token;
    }
}
