/*
 * Drives HxAudio end to end through a Robolectric shadow microphone that plays a generated tone at
 * real-time pace, and a MockWebServer that answers each evaluation request with a new sessionId.
 * Reports given to the callback go into a queue that nextReport reads with a timeout. The tests
 * expect code 0 for a finished take, 1 for empty arguments, 2 for a refused request, and 3 for a
 * start while busy or an MP3 that can't be written. The main test also checks every streamed
 * request's header, seq, offset and finished flag, and the MP3's length against the audio read.
 */
package com.jalvanor.hxaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class HxAudioTest {
   /**
    * The byte size the test expects for each chunk HxAudio sends: request offsets step by it and
    * the request count is bytesRead / BLOCK + 1. At 32 bytes a millisecond it is 220 ms of audio.
    */
   private static final int BLOCK = 7040;

   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   private final MockWebServer server = new MockWebServer();
   private final BlockingQueue<String> reports = new LinkedBlockingQueue<String>();
   /**
    * The total bytes handed out across all reads; it sets the tone's phase and is the amount of
    * audio the checks expect in the MP3.
    */
   private final AtomicInteger bytesRead = new AtomicInteger();
   private final HxAudio hxAudio = new HxAudio();
   /**
    * Read by the dispatcher on the server's thread and set by a test, hence volatile.
    */
   private volatile int answerStatus = 200;

   @Before
   public void setUp() throws Exception {
      // The microphone: a 440 Hz tone, each full read taking as long as its audio.
      ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
         @Override
         public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            // getAndAdd gives this read's starting byte and reserves its size, so consecutive
            // reads continue one unbroken sine.
            int from = bytesRead.getAndAdd(size);
            // 32 bytes a millisecond is 16000 16-bit mono samples a second, so a 7040-byte read
            // takes 220 ms.
            sleep(size / 32);
            if (!hxAudio.getRecordStatus()) {
               sleep(600); // a read under way at a stop ends after the uploader's next turns
            }
            // Writes little-endian 16-bit samples, low byte first, at amplitude 8000. Byte index /
            // 32000 equals sample index / 16000, so the tone is 440 Hz at 16 kHz.
            for (int i = 0; i + 1 < size; i += 2) {
               short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * (from + i) / 32000.0));
               data[offset + i] = (byte) s;
               data[offset + i + 1] = (byte) (s >> 8);
            }
            return size;
         }
      });
      server.setDispatcher(new Dispatcher() {
         // A new dispatcher is made for each test, so the session ids always run s0, s1, s2 in
         // answer order.
         private int answers;

         @Override
         public MockResponse dispatch(RecordedRequest request) {
            // Every answer takes the current answerStatus, so setting it to 500 makes each request
            // fail.
            return new MockResponse().setResponseCode(answerStatus)
                  .setBody("{\"header\":{\"sessionId\":\"s" + answers++ + "\"},\"payload\":{}}");
         }
      });
      server.start();
   }

   @After
   public void tearDown() throws Exception {
      // Ends any recording a test left running, then waits 300 ms before shutting the server down.
      hxAudio.cancelRecord();
      sleep(300);
      server.shutdown();
   }

   @Test
   public void recordingStreamsEachChunkAndLeavesAnMp3() throws Exception {
      String params = params();
      hxAudio.startRecord(folder.getRoot() + "/", "take", params, reports::add);
      assertTrue(hxAudio.getRecordStatus());
      // About one second of recording: roughly five 7040-byte reads, plus the read under way at
      // the stop.
      sleep(1000);
      hxAudio.stopRecord();
      assertFalse(hxAudio.getRecordStatus());
      // The stopped recording is still being written and sent, so a new one may not start yet.
      hxAudio.startRecord(folder.getRoot() + "/", "next", params, reports::add);
      // The rejected second start reports first, with code 3; the stopped take's code 0 report
      // comes after it.
      assertEquals(3, nextReport().get("code").getAsInt());

      JsonObject report = nextReport();
      assertEquals(0, report.get("code").getAsInt());
      assertEquals(params, report.get("params").getAsString());
      String path = report.get("path").getAsString();
      assertEquals(new File(folder.getRoot(), "take.mp3").getPath(), new File(path).getPath());
      // The MP3's frames must add up to bytesRead / 32 ms, within 250 ms.
      assertEquals(bytesRead.get() / 32, mp3DurationMs(Files.readAllBytes(new File(path).toPath())), 250);

      int requests = server.getRequestCount();
      // One request for each full block, plus a final one. For example, 35200 bytes read give 5
      // chunks and 6 requests.
      assertEquals(bytesRead.get() / BLOCK + 1, requests);
      for (int seq = 0; seq < requests; seq++) {
         RecordedRequest request = server.takeRequest();
         String body = request.getBody().readUtf8();
         JsonObject text = JsonParser.parseString(part(body, "text")).getAsJsonObject();
         JsonObject payload = text.getAsJsonObject("payload");
         boolean last = seq == requests - 1;
         assertEquals("key", request.getHeader("appkey"));
         // The first request sends an empty sessionId; each later one must send the id from the
         // previous answer, s(seq-1).
         assertEquals(seq == 0 ? "" : "s" + (seq - 1), text.getAsJsonObject("header").get("sessionId").getAsString());
         assertEquals(seq, payload.get("seq").getAsInt());
         assertEquals(seq * BLOCK, payload.get("offset").getAsInt());
         assertEquals(last, payload.get("finished").getAsBoolean());
         assertEquals("en.sent.score", payload.get("coreType").getAsString());
         // Every request but the last carries an audio part; the last carries only the finished
         // text.
         assertEquals(!last, part(body, "audio") != null);
      }
   }

   @Test
   public void cancelDropsTheRecordingSilently() throws Exception {
      hxAudio.startRecord(folder.getRoot() + "/", "take", params(), reports::add);
      // Waits up to 5 s for the first request, so the cancel lands while streaming is under way.
      assertNotNull(server.takeRequest(5, TimeUnit.SECONDS));
      hxAudio.cancelRecord();
      assertFalse(hxAudio.getRecordStatus());
      // A cancelled take must give no report within 1.5 s and at most one more request beyond the
      // one taken.
      assertNull(reports.poll(1500, TimeUnit.MILLISECONDS));
      assertTrue(server.getRequestCount() <= 2);
   }

   @Test
   public void rejectedStartsReportCodes1And3() throws Exception {
      hxAudio.startRecord("", "", "", reports::add);
      assertEquals(1, nextReport().get("code").getAsInt());
      // A valid path with empty params is also rejected with code 1.
      hxAudio.startRecord(folder.getRoot() + "/", "take", "", reports::add);
      assertEquals(1, nextReport().get("code").getAsInt());
      assertFalse(hxAudio.getRecordStatus());

      hxAudio.startRecord(folder.getRoot() + "/", "take", params(), reports::add);
      assertTrue(hxAudio.getRecordStatus());
      // A start while recording must report code 3. Afterwards the first recording must also be
      // stopped and must not report within the next second.
      hxAudio.startRecord(folder.getRoot() + "/", "again", params(), reports::add);
      JsonObject report = nextReport();
      assertEquals(3, report.get("code").getAsInt());
      assertEquals("audio start err", report.get("message").getAsString());
      assertFalse(hxAudio.getRecordStatus());
      assertNull(reports.poll(1000, TimeUnit.MILLISECONDS));
   }

   @Test
   public void unwritableMp3ReportsCode3() throws Exception {
      // The missing folder is never created, so the MP3 can't be opened and the start fails with
      // code 3.
      hxAudio.startRecord(folder.getRoot() + "/missing/", "take", params(), reports::add);
      assertEquals(3, nextReport().get("code").getAsInt());
   }

   @Test
   public void refusedRequestReportsCode2() throws Exception {
      // With every answer a 500, the first request fails, so the take must report code 2 and stop.
      answerStatus = 500;
      hxAudio.startRecord(folder.getRoot() + "/", "take", params(), reports::add);
      JsonObject report = nextReport();
      assertEquals(2, report.get("code").getAsInt());
      assertEquals("request err", report.get("message").getAsString());
      assertFalse(hxAudio.getRecordStatus());
   }

   private String params() {
      // The uri points at the mock server. The fields of param are expected in every payload,
      // where coreType is checked.
      return "{\"uri\":\"" + server.url("/eval") + "\",\"appkey\":\"key\",\"param\":{\"coreType\":\"en.sent.score\"}}";
   }

   private JsonObject nextReport() throws InterruptedException {
      // Each report may take up to 10 s; a timeout fails with "no report".
      String report = reports.poll(10, TimeUnit.SECONDS);
      assertNotNull("no report", report);
      return JsonParser.parseString(report).getAsJsonObject();
   }

   /** The content of a multipart form's part, or null when there is no such part. */
   private static String part(String body, String name) {
      // The part's name appears in its headers. Its content starts after the blank line (CRLF
      // CRLF) and ends before the CRLF that precedes the next boundary.
      int at = body.indexOf("name=\"" + name + "\"");
      if (at < 0) {
         return null;
      }
      int start = body.indexOf("\r\n\r\n", at) + 4;
      return body.substring(start, body.indexOf("\r\n--", start));
   }

   /** Walks the MP3 frames of a layer III stream, failing on anything else, and adds up their length. */
   private static long mp3DurationMs(byte[] mp3) {
      // Layer III bitrates in kbps, indexed by the header's 4-bit bitrate index: MPEG-1 in the
      // first table, MPEG-2 and 2.5 in the second.
      int[] kbpsV1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
      int[] kbpsV2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
      // Sample rates indexed first by the 2-bit version field (0 is MPEG-2.5, 1 reserved, 2
      // MPEG-2, 3 MPEG-1), then by the 2-bit rate index.
      int[][] rates = {{11025, 12000, 8000}, null, {22050, 24000, 16000}, {44100, 48000, 32000}};
      assertTrue("no MP3 frames", mp3.length > 0);
      double ms = 0;
      for (int at = 0; at < mp3.length; ) {
         // 0xFF, then the top three bits of the next byte, form the sync. The masked layer bits 01
         // mean layer III; the version and protection bits are left out of the check.
         assertTrue("no frame sync at " + at, (mp3[at] & 0xFF) == 0xFF && (mp3[at + 1] & 0xE6) == 0xE2);
         int version = (mp3[at + 1] >> 3) & 3;
         int kbps = (version == 3 ? kbpsV1 : kbpsV2)[(mp3[at + 2] >> 4) & 15];
         int rate = rates[version][(mp3[at + 2] >> 2) & 3];
         int samples = version == 3 ? 1152 : 576;
         // Frame length is samples/8 × bitrate / rate, plus the padding bit. For example, MPEG-2
         // at 32 kbps and 16000 Hz gives 72 × 32000 / 16000 = 144 bytes.
         at += samples / 8 * kbps * 1000 / rate + ((mp3[at + 2] >> 1) & 1);
         // Each frame holds samples/rate seconds: 576 samples at 16000 Hz adds 36 ms.
         ms += samples * 1000.0 / rate;
      }
      return Math.round(ms);
   }

   private static void sleep(long ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
         // Turned unchecked so the helper can be called from the microphone source, whose method
         // declares no exceptions.
         throw new RuntimeException(e);
      }
   }
}
