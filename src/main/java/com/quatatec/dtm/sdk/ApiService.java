/*
 * Retrofit endpoints: POST a batch of event messages to the collector, and GET the server's
 * current timestamp.
 */
package com.quatatec.dtm.sdk;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

interface ApiService {

    @POST("/push_monitoring_info")
    Call<Object> collect(@Body List<EventMessage> eventMessages);

    @GET("/get_time")
    Call<Long> getServerTimestamp();

}
