/*
 * Retrofit interface whose single call posts a warrant request to the authorization path and emits
 * the reply as a Flowable.
 */
package com.beltelin.ssound.api;

import com.beltelin.ssound.entity.WarrantEntity;
import com.beltelin.ssound.entity.WarrantParam;

import io.reactivex.rxjava3.core.Flowable;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ApiService {

    @POST("auth/authorize")
    Flowable<WarrantEntity> ssAuthorize(@Body WarrantParam user);

}
