/*
 * Holds the outcome of one recording: a numeric code, the params string the recording was started
 * with, the MP3 path and the result text.
 */
package com.jalvanor.hxaudio.response;

/**
 * The report of a finished recording.
 */
public class RetData {
   private int code;
   private String params;
   private String path;
   private String result;

   public void setCode(int code) {
      this.code = code;
   }

   public void setParams(String params) {
      this.params = params;
   }

   public void setPath(String path) {
      this.path = path;
   }

   public void setResult(String result) {
      this.result = result;
   }
}
