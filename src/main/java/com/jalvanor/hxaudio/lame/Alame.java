package com.jalvanor.hxaudio.lame;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.sound.sampled.AudioFormat;

import de.sciss.jump3r.lowlevel.LameEncoder;

/**
 * MP3 encoder behind numeric handles, one LAME encoder (jump3r) per handle. A handle may be made
 * on one thread and used on another.
 */
public class Alame {
   private static final Alame alame = new Alame();
   private final Map<Long, LameEncoder> encoders = new ConcurrentHashMap<Long, LameEncoder>();
   private final AtomicLong lastHandle = new AtomicLong();

   public static Alame getAlame() {
      return alame;
   }

   /**
    * @param inSampleRate input sample rate in Hz, of 16-bit signed little-endian PCM
    * @param channels     input channels
    * @param bitrate      bitrate in kbps
    * @param mode         channel mode, 3 is mono
    * @param quality      0 (best) to 9 (fastest)
    * @param vbr          non-zero for variable bitrate
    * @param extra        not used by this encoder
    * @return the handle for the other calls
    */
   public long createHandle(int inSampleRate, int channels, int bitrate, int mode, int quality, int vbr, String extra) {
      AudioFormat pcm = new AudioFormat(inSampleRate, 16, channels, true, false);
      long handle = lastHandle.incrementAndGet();
      encoders.put(handle, new LameEncoder(pcm, bitrate, mode, quality, vbr != 0));
      return handle;
   }

   /**
    * Encodes len bytes of pcm into mp3, which has room for size bytes, and gives the number of
    * MP3 bytes written.
    */
   public int encodeMp3(long handle, byte[] pcm, int len, byte[] mp3, int size) {
      return encoders.get(handle).encodeBuffer(pcm, 0, len, mp3);
   }

   /**
    * Writes the frames still held by the encoder into mp3 and gives their number of bytes.
    */
   public int flush(long handle, byte[] mp3, int size) {
      return encoders.get(handle).encodeFinish(mp3);
   }

   public void destroyHandle(long handle) {
      LameEncoder encoder = encoders.remove(handle);
      if (encoder != null) {
         encoder.close();
      }
   }
}
