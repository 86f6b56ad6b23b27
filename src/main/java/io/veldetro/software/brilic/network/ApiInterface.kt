/*
 * Declares the app's REST endpoints as a Retrofit service. Each method maps to one relative path
 * under the base URL set where the service is built, and its annotations choose the verb, form
 * fields, query parameters or a raw multipart body. Every call returns an RxJava Observable, so a
 * matching call adapter must be registered on the Retrofit builder, and the registered converter
 * parses bodies into the model types. Endpoints typed ResponseBody hand back the unparsed body,
 * which the subscriber must read and close. Kotlin default arguments here are evaluated on the
 * caller's side at each call, not by Retrofit.
 */
package io.veldetro.software.brilic.network

import io.veldetro.software.brilic.models.AuthResponse
import io.veldetro.software.brilic.models.BlockedUsers
import io.veldetro.software.brilic.models.Chat
import io.veldetro.software.brilic.models.ChatItem
import io.veldetro.software.brilic.models.ChatItemTickets
import io.veldetro.software.brilic.models.ChatItems
import io.veldetro.software.brilic.models.ChatMessage
import io.veldetro.software.brilic.models.CreditPack
import io.veldetro.software.brilic.models.Favorite
import io.veldetro.software.brilic.models.FavoriteResponse
import io.veldetro.software.brilic.models.FullUserDetail
import io.veldetro.software.brilic.models.Gift
import io.veldetro.software.brilic.models.GiftData
import io.veldetro.software.brilic.models.Language
import io.veldetro.software.brilic.models.NotificationItem
import io.veldetro.software.brilic.models.Subscription
import io.veldetro.software.brilic.models.TicketChatMessage
import io.veldetro.software.brilic.models.User
import io.veldetro.software.brilic.models.UserDetail
import io.veldetro.software.brilic.utils.BrilicApplication
import io.veldetro.software.brilic.utils.getPushToken
import io.reactivex.Observable
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiInterface {

    /**
     * The push token travels in the same form body as the credentials, so the server receives it
     * at login time.
     */
    @FormUrlEncoded
    @POST("api/auth/login")
    fun authUser(
            @Field("email") email: String,
            @Field("password") password: String,
            @Field("push_token") pushToken: String): Observable<AuthResponse>

    /**
     * Boolean fields are sent as their text, so the default call posts all_devices=false unless a
     * caller passes true.
     */
    @FormUrlEncoded
    @POST("api/auth/logout")
    fun logoutUser(
            @Field("push_token") pushToken: String,
            @Field("all_devices") allDevices: Boolean = false): Observable<ResponseBody>

    /**
     * Every entry of data becomes its own form field beside the token, and Retrofit throws if a
     * FieldMap key or value is null. The token goes under the key pushtoken here, while the login
     * calls use push_token.
     */
    @FormUrlEncoded
    @POST("api/auth/register")
    fun registerUser(@FieldMap data: HashMap<String, String>,
                     @Field("pushtoken") pushToken: String): Observable<AuthResponse>

    @GET("api/auth/refresh-token")
    fun refreshToken(): Observable<AuthResponse>

    @FormUrlEncoded
    @POST("api/auth/password_reset/")
    fun resetPassword(@Field("email") email: String): Observable<ResponseBody>

    @FormUrlEncoded
    @POST("api/auth/check-email")
    fun checkEmailExists(@Field("email") email: String): Observable<ResponseBody>

    @FormUrlEncoded
    @POST("api/auth/login/socials")
    fun socialAuth(@Field("facebook_id") facebookId: String? = null,
                   @Field("google_id") googleId: String? = null,
                   @Field("email") email: String? = null,
                   @Field("push_token") pushToken: String = getPushToken(
                           BrilicApplication.preferences)): Observable<AuthResponse>

    @GET("api/apps/user/me")
    fun getCurrentUserDetails(): Observable<FullUserDetail>


    @FormUrlEncoded
    @POST("api/account/personal-data")
    fun updatePersonalData(@FieldMap data: HashMap<String, String>): Observable<FullUserDetail>

    @FormUrlEncoded
    @POST("api/account/interested")
    fun updateUserInterested(@FieldMap data: HashMap<String, String>): Observable<FullUserDetail>

    @FormUrlEncoded
    @POST("api/account/search-filter")
    fun searchFilter(@FieldMap form: HashMap<String, String>): Observable<FullUserDetail>

    @POST("api/account/update")
    fun updateUserData(@Body body: MultipartBody): Observable<AuthResponse>

    @POST("api/apps/user/me/delete-avatar")
    fun deleteAvatar(): Observable<FullUserDetail>

    @FormUrlEncoded
    @POST("api/account/gallery/delete")
    fun deleteGalery(@Field("image_id") imageId: Int): Observable<ResponseBody>

    @FormUrlEncoded
    @POST("api/apps/user/report")
    fun reportUser(@Field("user_id") userId: Int): Observable<ResponseBody>

    @FormUrlEncoded
    @POST("api/apps/user/block")
    fun blockUser(@Field("user_id") userId: Int): Observable<ResponseBody>

    @FormUrlEncoded
    @PUT("api/account/blocked-users/unblock")
    fun unblockUser(@Field("user_id") userId: Int): Observable<ResponseBody>

    @DELETE("api/apps/user/me/delete")
    fun deleteAccount(): Observable<ResponseBody>

    @GET("api/apps/user/me/likes")
    fun getLikesHistory(): Observable<FavoriteResponse>

    /**
     * type fills the last path segment and is URL-encoded, so a slash in it is escaped rather than
     * adding a segment. A null query is left out of the URL, so getLikes("abc", 2) requests
     * api/apps/user/me/abc?page=2.
     */
    @GET("api/apps/user/me/{type}")
    fun getLikes(@Path(value = "type") type: String,
                 @Query(value = "page") page: Int,
                 @Query(value = "query") query: String? = null
    ): Observable<List<Favorite>>

    @FormUrlEncoded
    @POST("api/apps/user/toggle-like")
    fun toggleLike(@Field("user_id") userId: Int,
                   @Field("like") like: Boolean): Observable<ResponseBody>

    @DELETE("api/apps/user/likes/clear")
    fun deleteAllLikes(): Observable<ResponseBody>

    @GET("api/apps/notifications")
    fun getAllNotifications(): Observable<ArrayList<NotificationItem>>

    @GET("api/apps/profiles")
    fun getProfiles(@Query("page") page: Int): Observable<ArrayList<User>>

    /**
     * This method and the next share one path. With userOffset left null the offset parameter is
     * dropped, so page=3 yields api/apps/user/view/v2?page=3, the same request
     * getNextUsersProfileDetail(3) makes.
     */
    @GET("api/apps/user/view/v2")
    fun getUsersProfileDetail(@Query("offset") userOffset: Int? = null,
                              @Query("page") page: Int): Observable<ArrayList<UserDetail>>

    @GET("api/apps/user/view/v2")
    fun getNextUsersProfileDetail(@Query("page") page: Int): Observable<ArrayList<UserDetail>>

    @GET("api/apps/top-users")
    fun getTopUsers(@Query("page") page: Int): Observable<ArrayList<User>>

    @GET("api/apps/search")
    fun appSearch(@Query("place_id") placeId: String): Observable<ArrayList<User>>

    @GET("api/apps/user/view")
    fun getProfileDetail(@Query("userid") userId: Int,
    ): Observable<UserDetail>

    @FormUrlEncoded
    @POST("api/apps/user/me/hide")
    fun hideFromSearch(@Field("hide") hide: Boolean): Observable<FullUserDetail>

    @GET("api/apps/user/me/chats/v2")
    fun getAllChats(): Observable<ChatItems>

    @FormUrlEncoded
    @POST("api/apps/user/chat/v2")
    fun getChatWithUser(
            @Field("user_id") userId: Int,
    ): Observable<Chat>

    /**
     * It shares its path with getChatTickets but is a form POST parsed as a single Chat, while the
     * GET variant pages through the ticket's messages with query parameters.
     */
    @FormUrlEncoded
    @POST("api/tickets/messages")
    fun getChatTicket(@Field("ticket") ticketId: Int): Observable<Chat>

    @GET("api/tickets/messages")
    fun getChatTickets(@Query("ticket") ticketId: Int,
                       @Query("page") page: Int): Observable<ArrayList<TicketChatMessage>>

    @GET("api/apps/user/me/tickets")
    fun getTickets(): Observable<List<ChatItemTickets>>

    @GET("api/apps/user/chat/messages/v2")
    fun getChatMessages(@Query("page") page: Int,
                        @Query("chat_id") chatId: Int): Observable<ArrayList<ChatMessage>>

    @GET("api/apps/languages")
    fun getAvailableAppLanguages(): Observable<ArrayList<Language>>

    @GET("api/apps/credit-packs")
    fun getCreditPacks(): Observable<ArrayList<CreditPack>>

    @GET("api/account/blocked-users")
    fun getBlockedUsers(): Observable<ArrayList<BlockedUsers>>

    /**
     * The default language is read from the application instance at call time, so a change of app
     * language takes effect on the next request. The translations come back as a raw body for the
     * caller to parse and close.
     */
    @GET("api/apps/translations")
    fun getAppTranslations(@Query("lang") language: String = BrilicApplication.instance.appLanguage()): Observable<ResponseBody>

    /**
     * The package field defaults to a fixed package-name string, so callers pass only the
     * subscription id and the purchase token.
     */
    @FormUrlEncoded
    @PUT("api/apps/user/me/subscribe")
    fun buySubscription(@Field("subs_id") subscriptionId: Int,
                        @Field("token") purchaseToken: String,
                        @Field("package") appPackage: String = "io.veldetro.software.brilic"
    ): Observable<FullUserDetail>

    /**
     * appPackage sits between two required parameters. A caller keeping the default must name
     * purchaseToken, because a two-argument positional call binds the token to appPackage and
     * fails to compile.
     */
    @FormUrlEncoded
    @PUT("api/apps/user/me/refill-balance")
    fun buyCreditPack(@Field("pack_id") packId: Int,
                      @Field("package") appPackage: String = "io.veldetro.software.brilic",
                      @Field("token") purchaseToken: String
    ): Observable<FullUserDetail>

    @GET("api/apps/subscriptions")
    fun getSubscriptions(): Observable<ArrayList<Subscription>>

    /**
     * Both the new token and the one it replaces are sent, so the caller must still hold the
     * previous token when the new one arrives.
     */
    @FormUrlEncoded
    @POST("api/apps/user/me/push-token")
    fun refreshPushToken(@Field("token") pushToken: String,
                         @Field("old_token") oldToken: String): Observable<ResponseBody>

    @FormUrlEncoded
    @POST("api/account/localization/update")
    fun updateSpokenLanguageAndLocation(@FieldMap data: HashMap<String, String>): Observable<FullUserDetail>

    @DELETE("api/apps/user/chat/messages/delete")
    fun deleteMessage(@Query("message") messageId: Int): Observable<ResponseBody>

    @DELETE("api/apps/user/chat/delete")
    fun deleteChat(@Query("chat") chatId: Int): Observable<ResponseBody>

    @FormUrlEncoded
    @POST("api/apps/user/me/app-language")
    fun updateUserAppLanguage(@Field("language") language: String
    ): Observable<FullUserDetail>

    @GET("api/account/spoken-lang/list")
    fun getSpokenLangList(): Observable<ArrayList<Language>>

    @POST("api/apps/user/me/delete-video")
    fun deleteUserVideo(): Observable<FullUserDetail>

    /**
     * Both parameters have defaults, so getUserChats() asks for page 1 with no query parameter,
     * since a null query is omitted from the URL.
     */
    @GET("api/apps/user/me/chats/v3")
    fun getUserChats(@Query("page") page: Int = 1, @Query("query") query: String? = null): Observable<List<ChatItem>>

    @FormUrlEncoded
    @POST("api/apps/user/me/free-trial/start")
    fun startFreeTrial(
            @Field("token") purchaseToken: String,
            @Field("package") appPackage: String = "io.veldetro.software.brilic"): Observable<ResponseBody>

    /**
     * The layout matches buyCreditPack, so keeping the default package requires naming subsSku.
     * The response is parsed as a list of users, not as the updated profile.
     */
    @FormUrlEncoded
    @POST("api/apps/top-status/purchase")
    fun makeUserTopForWeek(
            @Field("token") purchaseToken: String,
            @Field("package") appPackage: String = "io.veldetro.software.brilic",
            @Field("sku") subsSku: String): Observable<ArrayList<User>>

    @GET("api/apps/user/gifts")
    fun getAvailableGifts(): Observable<ArrayList<Gift>>

    @FormUrlEncoded
    @POST("api/apps/user/gifts/send")
    fun sendGiftToUser(
            @Field("user_id") userId: Int,
            @Field("gift_id") giftId: Int): Observable<GiftData>

}
