/*
 * Holds one lazily built Retrofit Api shared by all callers, together with the host it was built
 * for. setHost clears the cached instance and getService rebuilds it on next use; both are
 * synchronized on the class, so a rebuild cannot interleave with a host change. getService needs a
 * host to have been set first, because the base URL is derived from it. Each request passes
 * through an interceptor that reads the current login, and every Single is wrapped so that it
 * observes on the main thread.
 */
package com.dorvorix.app.im.webservice;

import com.dorvorix.app.im.BTR_IM;
import com.dorvorix.app.im.entity.BtrOriginationTypeEntity;
import com.dorvorix.app.im.webservice.response.CanEvaluate;
import com.dorvorix.app.im.webservice.response.CreateForwardMsgEntity;
import com.dorvorix.app.im.webservice.response.CurrentQueue;
import com.dorvorix.app.im.webservice.response.EstablishData;
import com.dorvorix.app.im.webservice.response.ForwardChatRecordEntity;
import com.dorvorix.app.im.webservice.response.ForwardChoosePersonEntity;
import com.dorvorix.app.im.webservice.response.GarageInfoData;
import com.dorvorix.app.im.webservice.response.GroupData;
import com.dorvorix.app.im.webservice.response.MEMERequestBody;
import com.dorvorix.app.im.webservice.response.NoticeData;
import com.dorvorix.app.im.webservice.response.OrderData;
import com.dorvorix.app.im.webservice.response.PageData;
import com.dorvorix.app.im.webservice.response.QuestionData;
import com.dorvorix.app.im.webservice.response.QueueByGroupData;
import com.dorvorix.app.im.webservice.response.RecentSession;
import com.dorvorix.app.im.webservice.response.ResponseData;
import com.dorvorix.app.im.webservice.response.ResponsePhoneEntity;
import com.dorvorix.app.im.webservice.response.SessionRouteEntity;
import com.dorvorix.app.im.webservice.response.SessionsDate;
import com.dorvorix.app.im.webservice.response.SystemAccountData;
import com.dorvorix.app.im.webservice.response.UserWorkingTimeEntity;
import com.netease.nim.uikit.business.session.emoji.UrlStickerItem;
import com.netease.nimlib.sdk.auth.LoginInfo;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The business server's REST API. Every call is {@code POST api/<method>} against the host set by
 * BTR_IM.setHost: maps and request beans go as the JSON body, simple arguments as query
 * parameters, and the logged-in IM account as the {@value #ACCOUNT_HEADER} header. Calls run on the
 * io scheduler and deliver their result on the main thread.
 */
public class WebService {

    /**
     * Name of the header that carries the caller's IM account; it is left off entirely when nobody
     * is logged in.
     */
    public static final String ACCOUNT_HEADER = "accId";

    /**
     * Base URL; it stays null until setHost, and getService dereferences it.
     */
    private static String host;
    /**
     * Cached Api; null means the next getService call builds a new one.
     */
    private static Api service;

    /** Sets the server's base URL; the next getService() builds its client for it. */
    public static synchronized void setHost(String newHost) {
        host = newHost;
        // Clearing the cache is what makes a new host take effect; Api objects already handed out
        // keep the base URL they were built with.
        service = null;
    }

    public static synchronized Api getService() {
        if (service == null) {
            // The login is read each time a request is sent, not when the client is built, so
            // logging in or out changes the header without a rebuild.
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
                Request.Builder request = chain.request().newBuilder();
                LoginInfo loginInfo = BTR_IM.getLoginInfo();
                if (loginInfo != null && loginInfo.getAccount() != null) {
                    request.header(ACCOUNT_HEADER, loginInfo.getAccount());
                }
                return chain.proceed(request.build());
            }).build();
            // Retrofit needs a base URL ending in '/', so one is appended when missing. A host
            // ending in "/im" becomes ".../im/", and "api/establish" then resolves to
            // ".../im/api/establish".
            service = new Retrofit.Builder()
                    .baseUrl(host.endsWith("/") ? host : host + "/")
                    .client(client)
                    .addCallAdapterFactory(new MainThreadCallAdapterFactory())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(Api.class);
        }
        return service;
    }

    /**
     * RxJava2 adapter on the io scheduler whose Singles deliver on the main thread, as the callers'
     * WebObservers touch views.
     */
    private static final class MainThreadCallAdapterFactory extends CallAdapter.Factory {

        /**
         * Delegate created with the io scheduler, so each call subscribes on io; adapt adds the
         * main-thread observeOn on top of it.
         */
        private final CallAdapter.Factory rx = RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io());

        @Override
        public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
            // The delegate's generic types are unknown here, and its adapt only needs the Call, so
            // an unchecked cast is used.
            @SuppressWarnings("unchecked")
            final CallAdapter<Object, ?> adapter = (CallAdapter<Object, ?>) rx.get(returnType, annotations, retrofit);
            // Null means RxJava cannot adapt this return type; returning null lets Retrofit try
            // its other adapters.
            if (adapter == null) {
                return null;
            }
            return new CallAdapter<Object, Object>() {
                @Override
                public Type responseType() {
                    // The response type comes straight from the delegate, so Gson parses the same
                    // body type, for example ResponseData<RecentSession>.
                    return adapter.responseType();
                }

                @Override
                public Object adapt(Call<Object> call) {
                    // Every Api method must return Single, since the delegate's result is cast to
                    // Single before observeOn is applied.
                    return ((Single<?>) adapter.adapt(call)).observeOn(AndroidSchedulers.mainThread());
                }
            };
        }
    }

    public interface Api {

        @POST("api/queryAccountByAccId")
        Single<ResponseData<BtrOriginationTypeEntity>> queryAccountByAccId();

        @POST("api/getClientRecentSessionWithName")
        Single<ResponseData<RecentSession>> getClientRecentSessionWithName();

        /**
         * Same path as the overload above; because null query values are dropped, passing null
         * here sends the same request as the no-argument form.
         */
        @POST("api/getClientRecentSessionWithName")
        Single<ResponseData<RecentSession>> getClientRecentSessionWithName(@Query("organizationName") String organizationName);

        @POST("api/getUserCurrentQueue")
        Single<ResponseData<List<CurrentQueue>>> getUserCurrentQueue();

        @POST("api/querySystemAccount")
        Single<ResponseData<SystemAccountData>> querySystemAccount();

        /**
         * The Object value has no Gson string converter, so its toString fills the query; for
         * example, 1 becomes workingStatus=1.
         */
        @POST("api/updateWorkingStatus")
        Single<ResponseData<Object>> updateWorkingStatus(@Query("workingStatus") Object workingStatus);

        @POST("api/loadURLStickerData")
        Single<ResponseData<List<UrlStickerItem>>> loadURLStickerData();

        @POST("api/getMerchantNameByGroupIds")
        Single<ResponseData<Map<String, String>>> getMerchantNameByGroupIds(@Body Map<String, Object> params);

        /**
         * current selects the page and size sets its length; PageData wraps the list.
         */
        @POST("api/getFulfillmentMessageList")
        Single<ResponseData<PageData<List<NoticeData>>>> getFulfillmentMessageList(@Query("current") int current, @Query("size") int size);

        @POST("api/distributeToService")
        Single<ResponseData<GroupData>> distributeToService(@Body Map<String, Object> params);

        @POST("api/distributeToGroup")
        Single<ResponseData<GroupData>> distributeToGroup(@Body Map<String, Object> params);

        @POST("api/distributeToSupplier")
        Single<ResponseData<GroupData>> distributeToSupplier(@Body Map<String, Object> params);

        @POST("api/directRouting")
        Single<ResponseData<GroupData>> directRouting(@Body Map<String, Object> params);

        /** Raw map: callers pass Map<String, Object>, Map<String, String> and raw maps. */
        @POST("api/sessionRoute")
        Single<ResponseData<SessionRouteEntity>> sessionRoute(@Body Map params);

        @POST("api/establish")
        Single<ResponseData<EstablishData>> establish(@Body Map<String, Object> params);

        @POST("api/getQuestionList")
        Single<ResponseData<List<QuestionData>>> getQuestionList(@Body Map<String, String> params);

        @POST("api/getByEntryId")
        Single<ResponseData<Long>> getByEntryId(@Query("entryId") String entryId);

        @POST("api/getGarageInfo")
        Single<ResponseData<GarageInfoData>> getGarageInfo(@Body Map<String, Object> params);

        @POST("api/showUserNameMap")
        Single<ResponseData<Map<String, String>>> showUserNameMap(@Body Map<String, Object> params);

        @POST("api/checkUserWorkingTime")
        Single<ResponseData<UserWorkingTimeEntity>> checkUserWorkingTime(@Query("toAccId") String toAccId, @Query("toGroupId") String toGroupId);

        @POST("api/updateSessionPrivacy")
        Single<ResponseData<Object>> updateSessionPrivacy(@Body Map<String, Object> params);

        @POST("api/getOrderInfo")
        Single<ResponseData<OrderData>> getOrderInfo(@Query("id") String id);

        @POST("api/getOrderDetailInfo")
        Single<ResponseData<OrderData>> getOrderDetailInfo(@Query("id") String id);

        @POST("api/getInquiryInfo")
        Single<ResponseData<OrderData>> getInquiryInfo(@Query("id") String id);

        /**
         * Both identifiers go as separate query parameters, inquiryId and id.
         */
        @POST("api/getInquiryDetailInfo")
        Single<ResponseData<OrderData>> getInquiryDetailInfo(@Query("inquiryId") String inquiryId, @Query("id") String id);

        @POST("api/getClientCurrentSession")
        Single<ResponseData<List<SessionsDate>>> getClientCurrentSession();

        @POST("api/disconnect")
        Single<ResponseData<String>> disconnect(@Body Map<String, Object> params);

        /**
         * The accId query parameter names the account being asked about; the accId header still
         * names the caller.
         */
        @POST("api/getUnifiedOnlineStatusByAccId")
        Single<ResponseData<String>> getUnifiedOnlineStatusByAccId(@Query("accId") String accId);

        @POST("api/canEvaluate")
        Single<ResponseData<CanEvaluate>> canEvaluate(@Query("sessionId") String sessionId);

        @POST("api/cancelQueue")
        Single<ResponseData<Object>> cancelQueue(@Body Map<String, Object> params);

        @POST("api/evaluate")
        Single<ResponseData<String>> evaluate(@Body Map<String, Object> params);

        @POST("api/getUserQueueByGroup")
        Single<ResponseData<QueueByGroupData>> getUserQueueByGroup(@Query("groupId") String groupId);

        @POST("api/sendUrlStickerMessage")
        Single<ResponseData<Object>> sendUrlStickerMessage(@Body MEMERequestBody body);

        /**
         * Keyword searches for forward targets; this one returns a paged list, and the three below
         * return plain lists.
         */
        @POST("api/getForwardHistoryPerson2")
        Single<ResponseData<PageData<List<ForwardChoosePersonEntity>>>> getForwardHistoryPerson2(@Query("keyword") String keyword);

        @POST("api/getForwardPerson2")
        Single<ResponseData<List<ForwardChoosePersonEntity>>> getForwardPerson2(@Query("keyword") String keyword);

        @POST("api/getForwardHistoryPerson")
        Single<ResponseData<List<ForwardChoosePersonEntity>>> getForwardHistoryPerson(@Query("keyword") String keyword);

        @POST("api/getForwardCRMPerson")
        Single<ResponseData<List<ForwardChoosePersonEntity>>> getForwardCRMPerson(@Query("keyword") String keyword);

        @POST("api/getMerchantPhone3")
        Single<ResponseData<ResponsePhoneEntity>> getMerchantPhone3(@Query("userId") String userId);

        /**
         * Looks up phone numbers by group id and recipient, whereas getMerchantPhone3 above looks
         * them up by user id.
         */
        @POST("api/getMerchantPhone2")
        Single<ResponseData<ResponsePhoneEntity>> getMerchantPhone2(@Query("groupId") String groupId, @Query("to") String to);

        /**
         * forwardMsgId is the same id that MsgViewHolderForward reads from a forwarded record
         * card.
         */
        @POST("api/getForwardChatRecordData")
        Single<ResponseData<List<ForwardChatRecordEntity>>> getForwardChatRecordData(@Query("forwardMsgId") String forwardMsgId);

        @POST("api/createForwardMsg")
        Single<ResponseData<Object>> createForwardMsg(@Body CreateForwardMsgEntity body);

        @POST("api/createCRMForwardMsg")
        Single<ResponseData<Object>> createCRMForwardMsg(@Body CreateForwardMsgEntity body);
    }
}
