/*
 * Gets a warrant from ssAuthorize using the inputs given as system properties and prints it. It
 * then feeds the WAV's PCM through the shadow microphone to HxAudio and prints the one report. The
 * microphone callback stops the recording itself once the WAV is used up, so the take lasts as
 * long as the file.
 */
package com.jalvanor.hxaudio.example;

import com.beltelin.ssound.api.ApiManager;
import com.beltelin.ssound.config.SingTypeConfig;
import com.beltelin.ssound.config.UserInfoConfig;
import com.beltelin.ssound.entity.WarrantEntity;
import com.beltelin.ssound.entity.WarrantParam;
import com.google.gson.JsonObject;
import com.jalvanor.hxaudio.HxAudio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.DataInputStream;
import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * The README's example: asks for a warrant, then records a 16 kHz 16-bit mono WAV, played at its
 * real pace as the microphone, and prints the report. mvn -B -q test -Dtest=RecordExample
 * -Dwav=speech.wav -Dappkey=KEY -Dsign=SIGN [-Dout=target] [-Duri=...] [-Dauth=...]
 */
@RunWith(RobolectricTestRunner.class)
public class RecordExample {

   @Test
   public void record() throws Exception {
      WarrantParam param = new WarrantParam();
      param.appid = System.getProperty("appkey");
      param.user_id = UserInfoConfig.UserID;
      param.user_client_ip = UserInfoConfig.IP;
      // The timestamp is in seconds.
      param.timestamp = String.valueOf(System.currentTimeMillis() / 1000);
      param.warrant_available = 3600;
      param.request_sign = System.getProperty("sign");
      // By default the warrant request goes to port 8765 on the local machine, the same host and
      // port as the default evaluation uri.
      WarrantEntity warrant = ApiManager.getInstance().getApiService(System.getProperty("auth", "http://127.0.0.1:8765/"))
            .ssAuthorize(param).blockingFirst();
      // data is checked for null, so a refused warrant still prints its code and message.
      System.out.println("warrant: code " + warrant.code + ", message " + warrant.message
            + (warrant.data == null ? "" : ", id " + warrant.data.warrantId + ", expires at " + warrant.data.expireAt));

      AudioInputStream wav = AudioSystem.getAudioInputStream(new File(System.getProperty("wav")));
      // A 2-byte frame at 16 bits means one channel. Only little-endian data passes, and it is
      // then copied to the microphone unchanged.
      if (wav.getFormat().getSampleRate() != 16000 || wav.getFormat().getFrameSize() != 2 || wav.getFormat().isBigEndian()) {
         throw new IllegalArgumentException("the WAV must be 16 kHz 16-bit mono, not " + wav.getFormat());
      }
      // Two bytes a frame; readFully fails if the file holds fewer.
      byte[] pcm = new byte[(int) wav.getFrameLength() * 2];
      new DataInputStream(wav).readFully(pcm);
      HxAudio hxAudio = new HxAudio();
      AtomicInteger played = new AtomicInteger();
      ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
         @Override
         public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            int from = played.getAndAdd(size);
            for (int i = 0; i < size; i++) {
               // Past the end of the WAV, reads are filled with zeros, so every read still returns
               // its full size.
               data[offset + i] = from + i < pcm.length ? pcm[from + i] : 0;
            }
            try {
               // size/32 ms plays the PCM at real time for 16 kHz 16-bit mono.
               Thread.sleep(size / 32);
            } catch (InterruptedException e) {
               // Restores the interrupt flag instead of dropping it.
               Thread.currentThread().interrupt();
            }
            if (from + size >= pcm.length) {
               hxAudio.stopRecord(); // the WAV has played; this last read is still recorded
            }
            return size;
         }
      });

      JsonObject params = new JsonObject();
      params.addProperty("uri", System.getProperty("uri", "http://127.0.0.1:8765/eval"));
      params.addProperty("appkey", System.getProperty("appkey"));
      params.add("param", new JsonObject());
      // coreType is the only field put in param.
      params.getAsJsonObject("param").addProperty("coreType", SingTypeConfig.TYPE_SENT);
      File out = new File(System.getProperty("out", "target"));
      out.mkdirs();
      BlockingQueue<String> reports = new LinkedBlockingQueue<String>();
      // The path must end with a separator, because the MP3 is written at path + name + ".mp3",
      // here out/example.mp3.
      hxAudio.startRecord(out.getAbsolutePath() + File.separator, "example", params.toString(), reports::add);
      // Waits for the WAV's playing time plus 30 s; a 10 s WAV of 320000 bytes waits 40000 ms. If
      // no report arrives, poll gives null, which is printed.
      System.out.println("report: " + reports.poll(pcm.length / 32 + 30000, TimeUnit.MILLISECONDS));
      System.out.println("mp3: " + new File(out, "example.mp3").getAbsolutePath());
   }
}
