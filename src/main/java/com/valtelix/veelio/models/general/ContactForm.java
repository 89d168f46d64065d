/*
 * Holds one message, which Gson writes under the JSON key message.
 */
package com.valtelix.veelio.models.general;

import com.google.gson.annotations.SerializedName;

public class ContactForm {

    @SerializedName("message")
    private String message;

    public void setMessage(String message) {
        this.message = message;
    }
}
