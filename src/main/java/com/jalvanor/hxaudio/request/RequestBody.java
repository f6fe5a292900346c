package com.jalvanor.hxaudio.request;

import com.google.gson.JsonObject;

/**
 * The JSON of a request's "text" part.
 */
public class RequestBody {
   private RequestHeader header;
   private JsonObject payload;

   public void setHeader(RequestHeader header) {
      this.header = header;
   }

   public void setPayload(JsonObject payload) {
      this.payload = payload;
   }
}
