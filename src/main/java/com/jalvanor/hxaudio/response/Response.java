package com.jalvanor.hxaudio.response;

import com.jalvanor.hxaudio.request.RequestHeader;

/**
 * The server's answer to an evaluation request.
 */
public class Response {
   private RequestHeader header;

   public RequestHeader getHeader() {
      return header;
   }
}
