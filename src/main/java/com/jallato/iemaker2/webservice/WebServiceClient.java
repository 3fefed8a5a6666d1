/*
 * Wraps the app's HTTP API with a Retrofit RestAdapter over OkHttp: nearly every call is a POST to
 * one path, with a "method" field naming the server action and, for most, the session token. login
 * stores the token the server returns, also saving it and the serialized response in FastData and
 * posting EventLoginInfo. Calls that need the token first run checkToken, which posts
 * EventTokenError and returns without ever invoking the caller's callback when the token is empty.
 * Every reply passes through MyCallbackClass, which forwards successes and turns HTTP errors into
 * a message read from the JSON body. One shared instance from getSharedClient holds the token, so
 * all callers share one session.
 */
package com.jallato.iemaker2.webservice;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jallato.iemaker2.event.EventLoginInfo;
import com.jallato.iemaker2.event.EventTokenError;
import com.jallato.iemaker2.utils.FastData;
import com.jallato.iemaker2.webservice.response.BaseResponse;
import com.jallato.iemaker2.webservice.response.CourseListResponse;
import com.jallato.iemaker2.webservice.response.CourseResponse;
import com.jallato.iemaker2.webservice.response.LoginResponse;
import com.jallato.iemaker2.webservice.response.MaterialFileListResponse;
import com.jallato.iemaker2.webservice.response.MaterialListResponse;
import com.jallato.iemaker2.webservice.response.RegisterResponse;
import com.jallato.iemaker2.webservice.response.UpgradeResponse;
import com.jallato.iemaker2.webservice.response.UploadCourseResponse;
import com.squareup.okhttp.OkHttpClient;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedFile;

public class WebServiceClient {
    /**
     * Read once when the class loads; the system property overrides the default, and the value is
     * fixed into each RestAdapter built below.
     */
    public static final String BASE_URL    = System.getProperty("iemaker.server.url", "http://www.courseware.example");
    /**
     * Every call except the material upload posts here, and the server tells the actions apart
     * only by the "method" field.
     */
    private static final String API_COMMON_PATH = "/api/v2/app";
    /**
     * The material upload posts to its own path and sends no "method" field.
     */
    private static final String API_UPLOAD_MATERIAL = "/ios/uploadmaterial";
    private static final String PARAM_TIME_LONG = "time_long";


    private static final String PARAM_METHOD = "method";
    private static final String PARAM_EMAIL = "email";
    private static final String PARAM_PASSWORD = "password";
    private static final String PARAM_TOKEN = "token";
    private static final String PARAM_FOLDER_ID = "f_id";
    private static final String PARAM_PAGE_NUM = "page";
    private static final String PARAM_PAGE_SIZE = "pageSize";
    private static final String PARAM_FILE = "file";
    private static final String PARAM_ID = "id";
    private static final String PARAM_TYPE = "type";
    private static final String PARAM_NAME = "name";
    private static final String PARAM_USERNAME = "username";
    private static final String PARAM_AFTER_PATH = "afterPath";



    //注册
    private static final String METHOD_REGISTER = "pad.register";

    //登录
    private static final String METHOD_LOGIN = "pad.login";

    //登出
    private static final String METHOD_LOGOUT = "pad.logOut";

    //资料列表
    private static final String METHOD_GET_MATERIAL_LIST = "pad.getMaterialList";

    //获取资料文件
    private static final String METHOD_GET_MATERIAL_FILE_LIST = "pad.getMaterialFileIndex";

    //上传课件
    private static final String METHOD_UPLOAD_COURSE = "pad.uploadCourseware";

    //课程列表
    private static final String METHOD_GET_COURSE_LIST = "pad.getCourseware";

    //课程详情
    private static final String METHOD_GET_COURSE = "pad.getCourseware";

    //删除课件
    private static final String METHOD_DELETE_COURSE = "pad.deleteCourseware";

    //删除资料
    private static final String METHOD_DELETE_MATERIAL = "pad.deletePadMaterial";

    //升级
    private static final String METHOD_UPGRADE = "pad.upgrade";

    // 下载课件
    private static final String METHOD_DOWN_COURSE = "pad.downloadCourseware";



    private static final String TAG = "WebServiceClient";

    /**
     * Caller-facing callback: success receives only the parsed body, while failure receives the
     * Retrofit error and a message that may be empty.
     */
    public interface WebServiceCallback<T>{
        public void success(T obj);
        public void failure(RetrofitError err, String msg);
    }

    private static WebServiceClient sClient = null;

    /**
     * Lazily created under the class lock; because the instance holds mToken, a token set through
     * one caller is seen by all others.
     */
    public static synchronized WebServiceClient getSharedClient(){
        if(sClient == null){
            sClient = new WebServiceClient();
        }
        return sClient;
    }

    private AppServiceClient mAppServiceClient = null;

    /**
     * Empty string means no session; setToken and clearToken keep it non-null, so checkToken and
     * the form fields never see null.
     */
    private String mToken = "";

    /**
     * Built once with default OkHttp timeouts and BASIC logging; uploadCourse builds its own
     * adapter instead.
     */
    private WebServiceClient(){
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(BASE_URL).setLogLevel(RestAdapter.LogLevel.BASIC)
                .setClient(new OkClient(new OkHttpClient()))
                .build();

        mAppServiceClient = restAdapter.create(AppServiceClient.class);
    }

    /**
     * No token is needed; the email is sent under the "username" field, as in login.
     */
    public void register(String email, String pwd, WebServiceCallback<RegisterResponse> callback){
        mAppServiceClient.register(METHOD_REGISTER, email, pwd, new MyCallbackClass<RegisterResponse>(callback));
    }

    /**
     * The local class holds the client reference so the success path can store the token before
     * anything else sees the response.
     */
    public void login(String email, String pwd, final WebServiceCallback<LoginResponse> callback){
        class LoginCallbackClass extends MyCallbackClass<LoginResponse> {
            WebServiceClient mClient = null;

            public LoginCallbackClass(WebServiceCallback<LoginResponse> callback,  WebServiceClient client) {
                super(callback);
                mClient = client;
            }

            @Override
            public void success(LoginResponse response, Response rawResponse) {
                // The token is stored here and in FastData before the event and the caller's
                // callback run, so their handlers can already make token-checked calls.
                mClient.mToken = response.getToken();
                FastData.setUserToken(mClient.mToken);
                // The whole login response is kept in FastData as its Gson JSON form.
                String userInfo = new Gson().toJson(response);
                FastData.setUserInfo(userInfo);
                EventBus.getDefault().post(new EventLoginInfo(response));
                super.success(response, rawResponse);
            }
        }

        mAppServiceClient.login(METHOD_LOGIN, email, pwd, new LoginCallbackClass(callback, this));
    }

    /**
     * Sends the current token without checkToken and leaves mToken as it is; clearToken is what
     * resets it.
     */
    public void logout(WebServiceCallback<BaseResponse> callback){
        mAppServiceClient.logout(METHOD_LOGOUT, mToken, new MyCallbackClass<BaseResponse>(callback));
    }

    /**
     * This and the other token-checked calls below return silently when the token is empty; the
     * caller's callback is never run, and only EventTokenError tells anyone.
     */
    public void getMaterialList(int folderId, int pageNum, int pageSize, WebServiceCallback<MaterialListResponse> callback){
        if(!checkToken()){
            return;
        }
        mAppServiceClient.getMaterialList(METHOD_GET_MATERIAL_LIST, mToken, folderId, pageNum, pageSize, new MyCallbackClass<MaterialListResponse>(callback));
    }

    public void getMaterialFileList(long id, WebServiceCallback<MaterialFileListResponse> callback){
        if(!checkToken()){
            return;
        }
        mAppServiceClient.getMaterialFileList(METHOD_GET_MATERIAL_FILE_LIST, mToken, id, new MyCallbackClass<MaterialFileListResponse>(callback));
    }

    public void uploadMaterial(String afterPath,File file, WebServiceCallback<BaseResponse> callback){
        if(!checkToken()){
            return;
        }
        // The file is sent as a multipart part with this MIME type, next to the name and token
        // parts.
        final TypedFile typedFile = new TypedFile("multipart/form-data", file);
        // afterPath goes out under the "name" part, as declared on uploadMaterial below.
        mAppServiceClient.uploadMaterial(afterPath,mToken, typedFile, new MyCallbackClass<BaseResponse>(callback));

    }

    public void deleteMaterial(long id, WebServiceCallback<BaseResponse> callback){
        if(!checkToken()){
            return;
        }
        mAppServiceClient.deleteMaterial(METHOD_DELETE_MATERIAL, mToken, id, new MyCallbackClass<BaseResponse>(callback));
    }

    /**
     * A new adapter is built on every call so that this upload alone runs without timeouts; other
     * calls keep the shared adapter's defaults.
     */
    public void uploadCourse(long timeLong, File file, WebServiceCallback<UploadCourseResponse> callback){
        if(!checkToken()){
            return;
        }

        // separate client without timeouts for large uploads
        OkHttpClient okhttpClient = new OkHttpClient();
        // In OkHttp a timeout of 0 means none, so a slow large upload is never cut off by connect,
        // read or write timeouts.
        okhttpClient.setConnectTimeout(0, TimeUnit.MILLISECONDS);
        okhttpClient.setReadTimeout(0, TimeUnit.MILLISECONDS);
        okhttpClient.setWriteTimeout(0, TimeUnit.MILLISECONDS);
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(BASE_URL).setLogLevel(RestAdapter.LogLevel.BASIC)
                .setClient(new OkClient(okhttpClient))
                .build();

        AppServiceClient appServiceClient = restAdapter.create(AppServiceClient.class);
        final TypedFile typedFile = new TypedFile("multipart/form-data", file);
        appServiceClient.uploadCourse(METHOD_UPLOAD_COURSE, timeLong, mToken, typedFile, new MyCallbackClass<UploadCourseResponse>(callback));
    }

    public void getCourseList(WebServiceCallback<CourseListResponse> callback){
        if(!checkToken()){
            return;
        }
        // Sends a fixed type value of "2" with every course list request.
        mAppServiceClient.getCourseList(METHOD_GET_COURSE_LIST, mToken, "2", new MyCallbackClass<CourseListResponse>(callback));
    }

    public void getCourse(long id, WebServiceCallback<CourseResponse> callback){
        if(!checkToken()){
            return;
        }
        // Uses the same server method name as the course list, adding an id and the same fixed
        // type value.
        mAppServiceClient.getCourse(METHOD_GET_COURSE, mToken, id, "2", new MyCallbackClass<CourseResponse>(callback));
    }

    public void deleteCourse(long id, WebServiceCallback<BaseResponse> callback){
        if(!checkToken()){
            return;
        }
        mAppServiceClient.deleteCourse(METHOD_DELETE_COURSE, mToken, id, new MyCallbackClass<BaseResponse>(callback));
    }

    /**
     * Needs no token, so it can run before login.
     */
    public void upgrade(WebServiceCallback<UpgradeResponse> callback){
        mAppServiceClient.upgrade(METHOD_UPGRADE, new MyCallbackClass<UpgradeResponse>(callback));
    }

    /**
     * Only builds a string and makes no request; for id 42 it gives
     * API_COMMON_PATH?method=pad.downloadCourseware&token=<current token>&id=42 on the host
     * written here, so it does not follow BASE_URL or its system property.
     */
    public String getCourseDownloadUrl(long id){
        return "https://www.courseware.example" + API_COMMON_PATH + "?" + PARAM_METHOD + "=" + METHOD_DOWN_COURSE
                +"&"+ PARAM_TOKEN + "=" + mToken
                +"&"+ PARAM_ID + "=" + id;
    }

    public void test(File file){
    }

    /**
     * Returns false and posts EventTokenError when no token is set; callers stop at once in that
     * case.
     */
    private boolean checkToken(){
        if(TextUtils.isEmpty(mToken)){
            postTokenErrorEvent();
            return false;
        }
        return true;
    }

    public void clearToken(){
        mToken = "";
    }

    /**
     * Null or empty input both become "", keeping the empty-means-logged-out rule.
     */
    public void setToken(String token){
        mToken = TextUtils.isEmpty(token) ? "" : token;
    }

    public String getToken(){
        return mToken;
    }

    private void postTokenErrorEvent(){
        EventBus.getDefault().post(new EventTokenError());
    }

    @SuppressWarnings("unused")
    private class MyCallbackClass<T> implements Callback<T>{
        private WebServiceCallback<T> mCallback = null;

        public MyCallbackClass(WebServiceCallback<T> callback){
            mCallback = callback;
        }

        @Override
        public void success(T baseResponse, Response response) {
            if(mCallback != null){
                mCallback.success(baseResponse);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            // Only HTTP errors carry a server body to read; network, conversion and unexpected
            // errors reach the caller with an empty message.
            if(error.getKind() == RetrofitError.Kind.HTTP){
                // A missing response or body gives the fixed message meaning the server returned
                // nothing.
                if(error.getResponse() == null || error.getResponse().getBody() == null){
                    mCallback.failure(error, "服务器返回为空");
                    return;
                }

                // The cast relies on the error body being a TypedByteArray; another body type
                // would throw ClassCastException here.
                TypedByteArray data = (TypedByteArray)error.getResponse().getBody();
                // Decoded with the platform default charset, which is UTF-8 on Android.
                String json = new String(data.getBytes());

                // An empty body yields an empty message rather than a parse attempt.
                if(json.length() == 0){
                    mCallback.failure(error, "");
                    return;
                }

                Gson gson = new Gson();
                BaseResponse baseResponse;
                try {
                    baseResponse = gson.fromJson(json, BaseResponse.class);

                    if(mCallback != null){
                        // Message priority is msg, then error, then the literal "<null>"; for
                        // example a body of {"error":"bad token"} with no msg gives "bad token".
                        String msg = baseResponse.getMsg();
                        if(msg == null){
                            msg = baseResponse.getError();
                        }

                        if(msg == null){
                            msg = "<null>";
                        }
                        mCallback.failure(error, msg);
                    }
                } catch (JsonSyntaxException e) {
                    // Body text that is not valid JSON gives a fixed message meaning data parse
                    // error.
                    mCallback.failure(error, "数据解析错误");
                }
            }
            else{
                mCallback.failure(error, "");
            }
        }
    }

    /**
     * Retrofit interface: the form-encoded methods send their arguments as URL-encoded form
     * fields, while the two uploads are multipart; each final Callback argument makes the call
     * asynchronous.
     */
    private interface AppServiceClient {
        @FormUrlEncoded
        @POST(API_COMMON_PATH)
        public void register(@Field(PARAM_METHOD) String method, @Field(PARAM_USERNAME) String email, @Field(PARAM_PASSWORD) String pwd, Callback<RegisterResponse> callback);

        @FormUrlEncoded
        @POST(API_COMMON_PATH)
        public void logout(@Field(PARAM_METHOD) String method, @Field(PARAM_TOKEN) String token, Callback<BaseResponse> callback);

        @FormUrlEncoded
        @POST(API_COMMON_PATH)
        public void login(@Field(PARAM_METHOD) String method, @Field(PARAM_USERNAME) String email, @Field(PARAM_PASSWORD) String pwd, Callback<LoginResponse> callback);

        @FormUrlEncoded
        @POST(API_COMMON_PATH)
        public void getMaterialList(@Field(PARAM_METHOD) String method,
                                    @Field(PARAM_TOKEN) String token,
                                    @Field(PARAM_FOLDER_ID) long f_id,
                                    @Field(PARAM_PAGE_NUM) int page,
                                    @Field(PARAM_PAGE_SIZE) int pageSize,
                                    Callback<MaterialListResponse> callback);

        @FormUrlEncoded
        @POST(API_COMMON_PATH)
        public void getMaterialFileList(@Field(PARAM_METHOD) String method,
                                        @Field(PARAM_TOKEN) String token,
                                        @Field(PARAM_ID) long id,
                                        Callback<MaterialFileListResponse> callback);

        /**
         * Posts to the separate upload path, so the server gets no "method" field for this call.
         */
        @Multipart
        @POST(API_UPLOAD_MATERIAL)
        public void uploadMaterial(@Part(PARAM_NAME) String afterPath,
                                   @Part(PARAM_TOKEN) String token,
                                   @Part(PARAM_FILE) TypedFile file,
                                   Callback<BaseResponse> callback);

        @FormUrlEncoded
        @POST(API_COMMON_PATH)
        public void deleteMaterial(@Field(PARAM_METHOD) String method,
                                   @Field(PARAM_TOKEN) String token,
                                   @Field(PARAM_ID) long id,
                                   Callback<BaseResponse> callback);

        /**
         * Multipart, so the method name, time_long and token travel as parts next to the file
         * rather than as form fields.
         */
        @Multipart
        @POST(API_COMMON_PATH)
        public void uploadCourse(@Part(PARAM_METHOD) String method,
                                 @Part(PARAM_TIME_LONG)long timeLong,
                                 @Part(PARAM_TOKEN) String token,
                                 @Part(PARAM_FILE) TypedFile file,
                                 Callback<UploadCourseResponse> callback);

        @FormUrlEncoded
        @POST(API_COMMON_PATH)
        public void getCourseList(@Field(PARAM_METHOD) String method,
                                  @Field(PARAM_TOKEN) String token,
                                  @Field(PARAM_TYPE) String type,
                                  Callback<CourseListResponse> callback);

        @FormUrlEncoded
        @POST(API_COMMON_PATH)
        public void getCourse(@Field(PARAM_METHOD) String method,
                              @Field(PARAM_TOKEN) String token,
                              @Field(PARAM_ID) long id,
                              @Field(PARAM_TYPE) String type,
                              Callback<CourseResponse> callback);

        @FormUrlEncoded
        @POST(API_COMMON_PATH)
        public void deleteCourse(@Field(PARAM_METHOD) String method,
                                 @Field(PARAM_TOKEN) String token,
                                 @Field(PARAM_ID) long id,
                                 Callback<BaseResponse> callback);

        @FormUrlEncoded
        @POST(API_COMMON_PATH)
        public void upgrade(@Field(PARAM_METHOD) String method,
                            Callback<UpgradeResponse> callback);
    }
}
