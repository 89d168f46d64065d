/*
 * Retrofit calls for account and profile actions. login, signup and restorePass send a User body
 * with no Authorization header, and the other calls take the header value as given. The profile
 * image goes up as a multipart request with a single part.
 */
package com.valtelix.veelio.api;

import com.valtelix.veelio.models.general.ContactForm;
import com.valtelix.veelio.models.room.Company;
import com.valtelix.veelio.models.user.User;
import com.valtelix.veelio.models.user.responses.SignupResponse;

import java.util.List;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface UserAPI {

    @POST("login")
    Call<User> login(@Body User user);

    @POST("register")
    Call<SignupResponse> signup(@Body User user);

    @POST("logout")
    Call<Void> logout(@Header("Authorization") String Authorization);

    /**
     * A profile update is answered with the same SignupResponse type that signup returns.
     */
    @POST("profile")
    Call<SignupResponse> updateMe(@Header("Authorization") String Authorization, @Body User user);

    @POST("restore_password")
    Call<Void> restorePass(@Body User user);

    @POST("contact")
    Call<Void> sendContact(@Header("Authorization") String Authorization, @Body ContactForm contactForm);

    @POST("unsubscribe")
    Call<Void> unsubscribe(@Header("Authorization") String Authorization);

    /**
     * The guest users are fetched with a POST that carries a Company body, not with a GET.
     */
    @POST("users/guests")
    Call<List<User>> getUsersCompany(@Header("Authorization") String Authorization, @Body Company company);

    @Multipart
    @POST("profile/image")
    Call<User> uploadProfileImage(@Header("Authorization") String Authorization, @Part MultipartBody.Part image);
}
