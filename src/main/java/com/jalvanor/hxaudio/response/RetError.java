/*
 * Carries a numeric error code and its message, each set through its own setter.
 */
package com.jalvanor.hxaudio.response;

/**
 * An error report.
 */
public class RetError {
   private int code;
   private String message;

   public void setCode(int code) {
      this.code = code;
   }

   public void setMessage(String message) {
      this.message = message;
   }
}
