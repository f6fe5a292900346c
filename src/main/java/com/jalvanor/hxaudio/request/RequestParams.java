package com.jalvanor.hxaudio.request;

import com.google.gson.JsonObject;

/**
 * The params string of startRecord: the evaluation URL, the app key, and the fields sent to the
 * server in each request's payload.
 */
public class RequestParams {
   private String uri;
   private String appkey;
   private JsonObject param;

   public String getUri() {
      return uri;
   }

   public String getAppkey() {
      return appkey;
   }

   public JsonObject getParam() {
      return param;
   }
}
