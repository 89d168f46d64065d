/*
 * Retrofit calls for rooms: a paged room list and an invitation request.
 */
package com.valtelix.veelio.api;

import com.valtelix.veelio.models.room.Room;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface RoomAPI {

    @GET("rooms")
    Call<List<Room>> getRooms(@Header("Authorization") String Authorization, @Query("page") int page, @Query("items-per-page") int itemsPerPage);

    @POST()
    Call<Void> requestInvitation(@Url String endURL, @Header("Authorization") String Authorization, @Body Room room);

}
