/*
 * Holds the debug and release server base addresses and the relative path of the authorization
 * endpoint.
 */
package com.beltelin.ssound.api;

public class ApiConstant {
    //debug模式
    public static String BASE_DEBUG_URL = "http://ginger-trial.api.cloud.ssapi.cn:8080/";

    //release模式
    public static String BASE_RELEASE_URL = "http://api.cloud.ssapi.cn:8080/";

    public static String SSOUND_AUTH_URL = "auth/authorize";


}
