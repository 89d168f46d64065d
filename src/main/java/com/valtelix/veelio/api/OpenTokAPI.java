/*
 * Retrofit calls that post an event and get OpenTok session data back, one call for the presenter
 * role and one for a guest, each with the caller's Authorization header.
 */
package com.valtelix.veelio.api;

import com.valtelix.veelio.models.event.Event;
import com.valtelix.veelio.models.opentok.OpenTok;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface OpenTokAPI {

    @POST("session/presenter")
    Call<OpenTok> joinSessionHost(@Header("Authorization") String Authorization, @Body Event event);

    @POST("session/guest")
    Call<OpenTok> joinSessionGuest(@Header("Authorization") String Authorization, @Body Event event);

}
