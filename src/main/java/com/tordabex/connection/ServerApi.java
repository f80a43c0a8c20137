package com.tordabex.connection;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

import java.util.Map;

/**
 * Retrofit interface with three calls to one server path: a GET with query parameters, a
 * form-encoded POST with query parameters and body fields, and a multipart POST that uploads file
 * parts. The path is marked as already encoded, so Retrofit inserts it as given and does not
 * encode "/" or "%" sequences in it.
 */
public interface ServerApi {
    @GET("/{server}")
    Call<ResponseBody> get(@Path(value = "server", encoded = true) String serverPath,
                 @QueryMap Map<String, String> queryParams);

    @FormUrlEncoded
    @POST("/{server}")
    Call<ResponseBody> post(@Path(value = "server", encoded = true) String serverPath,
                  @QueryMap Map<String, String> queryParams,
                  @FieldMap Map<String, String> params);

    @Multipart
    @POST("/{server}")
    Call<ResponseBody> upload(@Path(value = "server", encoded = true) String serverPath,
                    @QueryMap Map<String, String> queryParams,
                    @Part MultipartBody.Part... files);
}
