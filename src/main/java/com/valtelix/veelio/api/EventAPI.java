/*
 * Retrofit interface for the event endpoints: a paged list, creating and editing an event, and two
 * POSTs whose address the caller builds. Every call takes the Authorization header value as given
 * and does not build it.
 */
package com.valtelix.veelio.api;

import com.valtelix.veelio.models.event.Event;
import com.valtelix.veelio.models.event.EventWithRoom;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface EventAPI {

    /**
     * page and items-per-page go into the query string, and each item is an event together with
     * its room.
     */
    @GET("events")
    Call<List<EventWithRoom>> getEvents(@Header("Authorization") String Authorization, @Query("page") int page, @Query("items-per-page") int itemsPerPage);

    /**
     * The request body is an EventWithRoom, but the reply is parsed as a plain Event.
     */
    @POST("event/new")
    Call<Event> createEvent(@Header("Authorization") String Authorization, @Body EventWithRoom event);

    @PUT("event/edit")
    Call<Void> updateEvent(@Header("Authorization") String Authorization, @Body EventWithRoom event);

    @POST()
    Call<Void> deleteEvent(@Url String endURL, @Header("Authorization") String Authorization);

    @POST()
    Call<Void> requestInvitation(@Url String endURL, @Header("Authorization") String Authorization, @Body Event event);

}
