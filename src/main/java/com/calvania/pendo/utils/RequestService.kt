package com.calvania.pendo.utils

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * Fetches and sends image files at absolute URLs, for the sync.
 */
interface RequestService {
    @Streaming
    @GET
    fun requestFile(@Url url: String): Call<ResponseBody?>

    @POST
    fun uploadFile(@Url url: String, @Body body: RequestBody): Call<ResponseBody?>
}
