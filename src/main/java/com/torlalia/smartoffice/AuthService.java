/*
 * Declares Retrofit calls for backend login and token extension; each sends the Authorization
 * header and yields a LoginResponse.
 */
package com.torlalia.smartoffice;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface AuthService {
    @POST("/api/user/login/google")
    Call<LoginResponse> login(@Header("Authorization") String token, @Body IdToken body);

    @POST("/api/user/extend")
    Call<LoginResponse> extend(@Header("Authorization") String token);
}
