package com.jalvanor.hxaudio.net;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends one evaluation request: a multipart form with the JSON "text" part and, when there is
 * audio, the "audio" part.
 */
public class HttpUtil {
   private static final OkHttpClient client = new OkHttpClient();
   private static final MediaType AUDIO = MediaType.parse("application/octet-stream");
   private final String uri;

   public HttpUtil(String uri) {
      this.uri = uri;
   }

   /**
    * @return the body of a 2xx answer, or null when the request fails or the server refuses it
    */
   public String startRequest(String appkey, String deviceId, String audioName, byte[] audioData, String body) {
      MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("text", body);
      if (audioData != null) {
         form.addFormDataPart("audio", audioName, RequestBody.create(AUDIO, audioData));
      }
      Request.Builder request = new Request.Builder().url(uri).post(form.build()).header("device-id", deviceId);
      if (appkey != null) {
         request.header("appkey", appkey);
      }
      try (Response response = client.newCall(request.build()).execute()) {
         return response.isSuccessful() ? response.body().string() : null;
      } catch (IOException e) {
         return null;
      }
   }
}
