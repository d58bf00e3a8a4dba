/*
 * Retrofit call asking the backend to open one door, identified in the path, authorized by the
 * header token.
 */
package com.torlalia.smartoffice;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface DoorService {
    @POST("/api/door/{doorId}/open")
    public Call<Void> open(@Header("Authorization") String token, @Path("doorId") int doorId, @Body DoorOpening body);
}
