/*
 * Keeps one shared manager and one OkHttp client, then builds a Retrofit ApiService for a base
 * address with RxJava 3 call adapters and lenient Gson conversion. getInstance must run before
 * getApiService, because the client is created inside it. The service is cached and rebuilt only
 * when a different address is requested, so switching between two addresses rebuilds it on every
 * switch.
 */
package com.beltelin.ssound.api;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiManager  {

    /**
     * Volatile so that the double-checked lock in getInstance does not publish a partly built
     * object.
     */
    private static volatile ApiManager apiManager;
    private static OkHttpClient mOkHttpClient;
    /**
     * 30 * 1000 ms gives the connect, write and read timeouts 30 seconds each.
     */
    private static long DEFAULT_TIMEOUT = 30 * 1000;
    private Object monitor = new Object();
    private ApiService apiService;
    private String apiServiceUrl;

    private ApiManager() {
    }

    public static ApiManager getInstance() {
        if (null == apiManager) {
            synchronized (ApiManager.class) {
                if (null == apiManager) {
                    // The client is built before the instance is assigned, so any caller holding
                    // the instance finds the client set.
                    initOkHttpClient();
                    apiManager = new ApiManager();
                }
            }
        }
        return apiManager;
    }

    private static void initOkHttpClient() {

        mOkHttpClient = new OkHttpClient.Builder()
                .connectTimeout(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS)
                .writeTimeout(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS)
                .readTimeout(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(false)
                .build();
    }

    public ApiService getApiService(String baseUrl) {
        // A null or empty address falls back to the release server.
        if (TextUtils.isEmpty(baseUrl)) {
            baseUrl = ApiConstant.BASE_RELEASE_URL;
        }
        if (null == apiService || !baseUrl.equals(apiServiceUrl)) {
            synchronized (monitor) {
                if (null == apiService || !baseUrl.equals(apiServiceUrl)) {
                    Gson gson = new GsonBuilder()
                            .setLenient()
                            .create();

                    Retrofit retrofit = new Retrofit.Builder()
                            .baseUrl(baseUrl)
                            .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                            .client(mOkHttpClient)
                            .addConverterFactory(GsonConverterFactory.create(gson))
                            .build();

                    apiService = retrofit.create(ApiService.class);
                    apiServiceUrl = baseUrl;
                }
            }
        }
        return apiService;
    }

}
