package com.jalvanor.hxaudio.request;

/**
 * The header of a request, and of the server's answer.
 */
public class RequestHeader {
   private String sessionId;

   public void setSessionId(String sessionId) {
      this.sessionId = sessionId;
   }

   public String getSessionId() {
      return sessionId;
   }
}
