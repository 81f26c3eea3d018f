/*
 * Declares the portal backend's REST endpoints as a Retrofit interface. RestClient turns it into a
 * proxy with RestAdapter.create. Each call runs synchronously on the calling thread and converts
 * the JSON reply into the declared return type with Gson. Every request first passes RestClient's
 * interceptor, which adds the platform query parameter and the auth and device headers, so no
 * method here declares them. Failures are thrown rather than returned, because ApiErrorHandler
 * turns each RetrofitError into an ApiException. Methods typed Response hand back the raw HTTP
 * reply for callers that only need its status or body.
 */
package pl.prilatro.obvolor.portal.network;

import java.util.List;

import pl.prilatro.obvolor.portal.models.AgreementsForm;
import pl.prilatro.obvolor.portal.models.ApiInfo;
import pl.prilatro.obvolor.portal.models.Bookmarks;
import pl.prilatro.obvolor.portal.models.Category;
import pl.prilatro.obvolor.portal.models.ContactForm;
import pl.prilatro.obvolor.portal.models.Device;
import pl.prilatro.obvolor.portal.models.DeviceName;
import pl.prilatro.obvolor.portal.models.DeviceToggleData;
import pl.prilatro.obvolor.portal.models.DevicesList;
import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.models.EpgDetailsResponse;
import pl.prilatro.obvolor.portal.models.EpgProductList;
import pl.prilatro.obvolor.portal.models.EpgProgram;
import pl.prilatro.obvolor.portal.models.EpgProgramRecommendations;
import pl.prilatro.obvolor.portal.models.Epgs;
import pl.prilatro.obvolor.portal.models.FavoriteBookmark;
import pl.prilatro.obvolor.portal.models.HttpSessionPingResponse;
import pl.prilatro.obvolor.portal.models.LoginRequest;
import pl.prilatro.obvolor.portal.models.ParentPin;
import pl.prilatro.obvolor.portal.models.PlayerConfiguration;
import pl.prilatro.obvolor.portal.models.Recording;
import pl.prilatro.obvolor.portal.models.Reminder;
import pl.prilatro.obvolor.portal.models.StbRecorder;
import pl.prilatro.obvolor.portal.models.SubscriberDetail;
import pl.prilatro.obvolor.portal.models.VideoSessionPingResponse;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

public interface ApiConnector {

    @GET("/info")
    ApiInfo getApiInfo();

    @GET("/subscriber/detail")
    SubscriberDetail getSubscriberDetail();

    @POST("/contact/create")
    Response sendContactForm(@Body ContactForm form);

    @POST("/subscriber/login")
    SubscriberDetail login(@Body LoginRequest loginRequest);

    @POST("/subscriber/agreement")
    Response updateAgreements(@Body AgreementsForm data);

    /**
     * Sends the given int as the JSON body of the POST, and the reply is converted to a String.
     */
    @POST("/subscriber/logout")
    String logout(@Body int body);

    /**
     * hide travels as a query parameter while the String body is sent as the PUT payload.
     */
    @PUT("/subscriber/hide/unavailable")
    Response setHideUnavailable(@Query("hide") boolean hide, @Body String body);

    @GET("/product/live/category/list")
    List<Category> loadLiveCategories();

    @DELETE("/product/videosession/{videoSessionId}")
    Response removeVideoSession(@Path("videoSessionId") String videoSessionId);

    /**
     * Asks for one live channel's programme in the since..till window, and liveId selects the
     * channel.
     */
    @GET("/product/live/epg/list")
    Epgs getEpg(@Query("since") long since, @Query("till") long till, @Query("liveId") int liveId);

    @GET("/product/live/{id}")
    EpgDetailsResponse getLiveDetails(@Path("id") int id);

    /**
     * Each entry of category becomes its own category[] query parameter, so a list of two names
     * sends the parameter twice; firstResult and maxResults page the result.
     */
    @GET("/product/live/list")
    Epgs getLiveList(@Query("firstResult") long firstResult, @Query("maxResults") int maxResults, @Query("category[]") List<String> category);

    /**
     * Same endpoint as getLiveList, with current=false fixed in the path; Retrofit appends the
     * paging and category parameters after it.
     */
    @GET("/product/live/list?current=false")
    Epgs getLiveListNoPrograms(@Query("firstResult") long firstResult, @Query("maxResults") int maxResults, @Query("category[]") List<String> category);

    /**
     * The result count is fixed at 50 in the path, and productId fills the {id} segment.
     */
    @GET("/product/live/{id}/recommendation?maxResults=50")
    List<Epg> getLiveRecommendations(@Path("id") int productId);

    @GET("/product/{id}/player/configuration")
    PlayerConfiguration getPlayerConfiguration(@Path("id") int id, @Query("type") String type);

    @GET("/subscriber/bookmark?type=FAVOURITE&itemType=LIVE")
    Bookmarks getFavorites();

    @POST("/subscriber/bookmark?type=FAVOURITE")
    public Response addFavorite(@Body FavoriteBookmark bookmark);

    /**
     * The fixed type=FAVOURITE in the path is combined with the itemId and itemType query
     * parameters, so all three are sent.
     */
    @DELETE("/subscriber/bookmark?type=FAVOURITE")
    Response deleteFavorite(@Query("itemId") int itemId, @Query("itemType") String itemType);

    @GET("/product/live/epg/search")
    EpgProductList searchEpg(@Query("firstResult") int firstResult, @Query("maxResults") int maxResults, @Query("keyword") String query);

    @GET("/product/live/epg/{id}")
    EpgProgram getProgramDetails(@Path("id") int id);

    @PUT("/subscriber/device")
    Response renameDevice(@Body DeviceName deviceName);

    /**
     * This overload removes a device under one live id's assigned path, while the overload below
     * drops the {liveId} segment and uses only uid.
     */
    @DELETE("/subscriber/device/assigned/{liveId}")
    Response removeDevice(@Path("liveId") int liveId, @Query("uid") String uuid);

    @DELETE("/subscriber/device")
    Response removeDevice(@Query("uid") String uuid);

    @GET("/subscriber/device/list")
    List<Device> getDevices();

    /**
     * The path placeholder is liveId, but the value comes from the programmeId parameter.
     */
    @GET("/subscriber/device/assigned/{liveId}")
    DevicesList getAssignedDevices(@Path("liveId") int programmeId);

    @PUT("/subscriber/device/toggle")
    Response toggleDevice(@Body DeviceToggleData data);

    /**
     * The {liveId} placeholder here is filled with the EPG programme id the caller passes.
     */
    @GET("/product/live/epg/{liveId}/recommendation")
    EpgProgramRecommendations getEpgProgrammeRecommendations(@Path("liveId") int liveId);

    //==============
    // recorder
    //==============

    @GET("/stb/list")
    List<StbRecorder> getRecorders();

    @GET("/stb/{recorderId}/recording/list")
    List<Recording> getRecordings(@Path("recorderId") int recorderId);

    /**
     * The pin goes as a query parameter and the String as the POST payload, and the created
     * Recording comes back typed.
     */
    @POST("/stb/recording/{epgProgrammeId}")
    Recording addRecording(@Path("epgProgrammeId") int epgProgrammeId, @Query("pin") String pin, @Body String data);

    @GET("/product/live/epg/check")
    public Response checkEpgProgramme(@Query("epgProgrammeId") int epgProgrammeId);

    /**
     * Deleting a recording needs the same pin query parameter as adding one.
     */
    @DELETE("/stb/recording/{recordingId}")
    Response removeRecording(@Path("recordingId") int recordingId, @Query("pin") String pin);

    //==================
    // Parental control
    //==================

    @POST("/subscriber/adult/enable")
    Response enableAdultLock(@Body String data);

    /**
     * The pin is sent as a JSON object in the body, unlike the recorder calls, which pass it in
     * the query.
     */
    @POST("/subscriber/adult/pin")
    Response unlockParentControl(@Body ParentPin pin);

    //==============
    // Reminder
    //==============

    @GET("/subscriber/reminder/{reminderId}")
    Reminder getReminder(@Path("reminderId") String reminderId);

    @GET("/subscriber/notification/reminder/list")
    List<Reminder> getReminders();

    /**
     * liveEpgProgrammeId fills the path, and request is sent unchanged as the POST body.
     */
    @POST("/subscriber/notification/reminder/{liveEpgProgrammeId}")
    Reminder addReminder(@Path("liveEpgProgrammeId") int liveEpgProgrammeId, @Body String request);

    @DELETE("/subscriber/notification/reminder/{reminderId}")
    Response deleteReminder(@Path("reminderId") int reminderId);

    //=============
    // ping
    //=============

    @PUT("/product/videosession/{videoSessionId}")
    VideoSessionPingResponse pingVideoSession(@Path("videoSessionId") String videoSessionId, @Body String body);

    /**
     * Sends a String body with a PUT and gets a typed ping reply back, like pingVideoSession.
     */
    @PUT("/subscriber/httpsession")
    HttpSessionPingResponse pingHttpSession(@Body String body);

    /**
     * Same path as getEpg, but it filters by category[] values instead of a single liveId.
     */
    @GET("/product/live/epg/list")
    Epgs getEpgByCategory(@Query("since") long since, @Query("till") long till, @Query("category[]") List<String> category);
}
