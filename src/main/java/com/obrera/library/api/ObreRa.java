/*
 * Declares the server endpoints that Retrofit turns into blocking calls. Every method returns the
 * parsed Response. Builder supplies the base address, the converter and the user hash header. The
 * methods group into account, messages, projects and synchronization, snapshots, gallery, catalog
 * data and payments, installations, and support. Calls run on the caller's thread, so callers keep
 * them off the main thread.
 */
package com.obrera.library.api;

import com.obrera.library.services.utility.ErrorMessageException;

import org.json.JSONObject;

import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

/**
 * The server API. JSON arguments go as the request body; a reply that carries an error is thrown
 * as a RetrofitError whose cause is a ResponseException. payments declares ErrorMessageException
 * because LicenseSignatureValidator catches it; Retrofit itself throws only RetrofitError.
 */
public interface ObreRa {

    /**
     * Account calls: signOut and the GET calls take no arguments, because the X-User-Hash header
     * that Builder adds identifies the caller.
     */
    @POST("/user/signin") Response signIn(@Body JSONObject data);
    @POST("/user/signin/external") Response signInExternal(@Body JSONObject data);
    @POST("/user/signup") Response signUp(@Body JSONObject data);
    @POST("/user/signout") Response signOut();
    @POST("/user/remind") Response remind(@Body JSONObject data);
    @GET("/user/paid") Response userPaid();
    @GET("/user/info") Response userInfo();
    /**
     * Multipart upload in which the image file and the hash travel as separate parts.
     */
    @Multipart @POST("/user/image") Response userImage(@Part("image") TypedFile image, @Part("hash") TypedString hash);
    @POST("/user/promo") Response consumePromoCode(@Body JSONObject data);
    @POST("/user/private/delete") Response deletePrivateData(@Body JSONObject data);
    @GET("/account") Response accountInfo();
    @POST("/account") Response accountSave(@Body JSONObject data);

    /**
     * Each query value is appended to the URL. The same app, version, device and android
     * parameters recur in data and getProducts.
     */
    @GET("/messages") Response messagesToUser(@Query("app") String app, @Query("version") long version, @Query("device") String device, @Query("android") String android);

    @GET("/project") Response project(@Query("hash") String hash);
    /**
     * Two overloads share the /sync endpoint, and the second adds a last parameter. Callers pick
     * one by the number of arguments.
     */
    @GET("/sync") Response remoteToLocal(@Query("date") String date);
    @GET("/sync") Response remoteToLocal(@Query("date") String date, @Query("last") String last);
    @POST("/sync") Response localToRemote(@Body JSONObject data);

    /**
     * Two overloads share this path. One takes a page number, the other an ids string, and each
     * sends only its own query parameter.
     */
    @GET("/snapshots/{user}") Response getSnapshots(@Path("user") long user, @Query("page") int page);
    @GET("/snapshots/{user}") Response getSnapshots(@Path("user") long user, @Query("ids") String ids);
    @GET("/snapshots/{user}/deleted") Response getDeletedSnapshots(@Path("user") long user);
    @DELETE("/snapshot/{id}") Response deleteSnapshot(@Path("id") Long id);
    @POST("/snapshot/{id}/folder") Response moveSnapshotToFolder(@Path("id") Long id, @Body JSONObject data);
    @POST("/project/{uid}/snapshot") Response createSnapshot(@Path("uid") String projectUid, @Body JSONObject data);
    /**
     * Form-encoded, so taskId goes in the path while quality and os go as form fields rather than
     * as JSON.
     */
    @FormUrlEncoded @POST("/task/{id}/start") Response startTask(@Path("id") long taskId, @Field("quality") int quality, @Field("os") String os);

    /**
     * Boxed parameters, because Retrofit leaves out a query parameter whose value is null. Sort,
     * last and tag are therefore optional.
     */
    @GET("/gallery") Response gallery(@Query("type") String type, @Query("sort") Integer sort, @Query("last") Long last, @Query("tag") Long tag);
    @GET("/gallery/record") Response galleryRecord(@Query("type") String type, @Query("uri") String uri);
    /**
     * add is sent as an int form field next to the record id and path.
     */
    @FormUrlEncoded @POST("/favorites") Response favorite(@Field("id") long id, @Field("add") int add, @Field("path") String path);

    /**
     * Catalog data query. dbVersion is sent under the name db.
     */
    @GET("/data") Response data(@Query("app") String app, @Query("version") long version, @Query("device") String device, @Query("android") String android, @Query("abi") String abi, @Query("db") String dbVersion);
    @GET("/products") Response getProducts(@Query("app") String app, @Query("version") long version, @Query("device") String device, @Query("android") String android, @Query("abi") String abi);
    /**
     * The only method that declares a checked exception. Its failures still arrive from Retrofit
     * as RetrofitError.
     */
    @POST("/payments") Response payments(@Body JSONObject data) throws ErrorMessageException;
    @GET("/payments/paymentwall/last") Response getPaymentWallLastPurchase(@Query("sku") String sku);

    @POST("/installation") Response installation(@Body JSONObject data);
    /**
     * Installation calls are form-encoded and identify the installation by hash, not by the user
     * header.
     */
    @FormUrlEncoded @POST("/installation/code") Response consumeInstallationCode(@Field("hash") String hash, @Field("code") String code);
    @FormUrlEncoded @POST("/installation/unlock") Response unlockItem(@Field("hash") String hash, @Field("item") String item);

    @POST("/support") Response support(@Body JSONObject data);
    @POST("/log") Response log(@Body JSONObject data);
}
