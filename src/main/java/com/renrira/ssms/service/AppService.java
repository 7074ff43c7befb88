/*
 * Declares the school server's HTTP calls as a Retrofit interface, which
 * ServiceLoader.createService turns into a working client. Each method only builds a Call, and the
 * caller sends it with enqueue. Most answers are decoded by Gson into the ZResponse envelope. The
 * thread details come back as bare ChatMessage arrays, the homework upload as a raw JsonObject,
 * and the video list as an undecoded ResponseBody. Login sends only the Client header, with no
 * Authorization header; the callers shown pass "mobile" as the client.
 */
package com.renrira.ssms.service;

import com.google.gson.JsonObject;
import com.renrira.ssms.model.ChatMessage;
import com.renrira.ssms.model.ZResponse;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The school server's API. Every call names the client and carries the signed-in user's token.
 */
public interface AppService {

    /**
     * with_attachments is an int here but a boolean in studentHomework. Retrofit writes query
     * values with toString, so the server gets a number for this call and true or false for the
     * other.
     */
    @GET("api/homework")
    Call<ZResponse> homework(@Header("Client") String client, @Header("Authorization") String token,
                             @Query("class_pk") int classPk, @Query("date") String date,
                             @Query("type") String type, @Query("with_attachments") int withAttachments);

    /**
     * The map keys become the part names of the files. The "data" part carries the upload body,
     * whose keys follow HomeworkSubject's field names. The answer is read as a plain JsonObject,
     * not as a ZResponse.
     */
    @Multipart
    @POST("api/homework")
    Call<JsonObject> newUploadHomework(@Header("Client") String client, @Header("Authorization") String token,
                                       @Query("type") String type, @PartMap Map<String, RequestBody> files,
                                       @Part("data") RequestBody data);

    @GET("api/video-albums")
    Call<ZResponse> videoAlbum(@Header("Client") String client, @Header("Authorization") String token,
                               @Query("category_pk") Long categoryPk, @Query("offset") int offset,
                               @Query("limit") int limit);

    /**
     * Returns the raw body, for a CallbackHandler to decode into whatever type the caller asks
     * for.
     */
    @GET("api/video-albums/{pk}/videos")
    Call<ResponseBody> videos(@Header("Client") String client, @Header("Authorization") String token,
                              @Path("pk") long galleryPk);

    /**
     * The answer is a JSON array of messages, decoded directly without the ZResponse envelope;
     * communicationDetail works the same way for the user's own threads.
     */
    @GET("api/school-communications/{pk}")
    Call<ChatMessage[]> schoolCommunicationDetail(@Header("Client") String client, @Header("Authorization") String token,
                                                  @Path("pk") long communicationPk);

    @GET("api/communications")
    Call<ZResponse> communications(@Header("Client") String client, @Header("Authorization") String token);

    @GET("api/communications/{pk}")
    Call<ChatMessage[]> communicationDetail(@Header("Client") String client, @Header("Authorization") String token,
                                            @Path("pk") long communicationPk);

    /**
     * Each entry of params becomes a text part named by its key. files holds parts the caller has
     * already built and may be empty.
     */
    @Multipart
    @POST("api/communications/reply")
    Call<ChatMessage> replyCommunication(@Header("Client") String client, @Header("Authorization") String token,
                                         @PartMap Map<String, RequestBody> params, @Part List<MultipartBody.Part> files);

    /**
     * The query is sent as its toString value.
     */
    @GET("api/stations")
    Call<ZResponse> stations(@Header("Client") String client, @Header("Authorization") String token,
                             @Query("q") CharSequence query);

    @GET("api/communication-types")
    Call<ZResponse> communicationTypes(@Header("Client") String client, @Header("Authorization") String token);

    @Multipart
    @POST("api/communications")
    Call<ZResponse> composeCommunication(@Header("Client") String client, @Header("Authorization") String token,
                                         @PartMap Map<String, RequestBody> params, @Part List<MultipartBody.Part> files);

    /**
     * The credentials go as form fields in the request body, not in the URL.
     */
    @FormUrlEncoded
    @POST("api/login")
    Call<ZResponse> login(@Header("Client") String client, @Field("username") String username,
                          @Field("password") String password);

    @GET("api/settings")
    Call<ZResponse> appSetting(@Header("Client") String client, @Header("Authorization") String token);

    @GET("api/contacts")
    Call<ZResponse> contacts(@Header("Client") String client, @Header("Authorization") String token);

    @GET("api/homework/classes")
    Call<ZResponse> classWiseHomework(@Header("Client") String client, @Header("Authorization") String token,
                                      @Query("date") String date, @Query("type") String type);

    @GET("api/student/homework")
    Call<ZResponse> studentHomework(@Header("Client") String client, @Header("Authorization") String token,
                                    @Query("offset") int offset, @Query("limit") int limit,
                                    @Query("with_attachments") boolean withAttachments);

    @GET("api/downloads")
    Call<ZResponse> downloads(@Header("Client") String client, @Header("Authorization") String token,
                              @Query("offset") int offset, @Query("limit") int limit);

    /**
     * The Gson converter turns the map into a JSON object, so each key becomes a field of the
     * request body.
     */
    @POST("api/enquiries")
    Call<ZResponse> submitEnquiry(@Header("Client") String client, @Header("Authorization") String token,
                                  @Body Map<String, Object> enquiry);
}
