/*
 * Records 16 kHz mono 16-bit PCM from the microphone, encodes it into an MP3 file and streams it
 * chunk by chunk to an HTTP service, reporting the outcome to a listener as JSON. startRecord
 * checks state and arguments and starts the record thread, which puts each block it reads on both
 * writeData and pcmBuffer; a writer thread encodes writeData into the file and an uploader thread
 * posts pcmBuffer chunks. stopRecord ends reading while both queues drain, whereas cancelRecord
 * empties them and silences callbacks. The shared result field links requests, since each request
 * carries the session id of the previous response, and a last request marked finished yields the
 * reported result.
 */
package com.jalvanor.hxaudio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jalvanor.hxaudio.lame.Alame;
import com.jalvanor.hxaudio.net.HttpUtil;
import com.jalvanor.hxaudio.request.RequestBody;
import com.jalvanor.hxaudio.request.RequestHeader;
import com.jalvanor.hxaudio.request.RequestParams;
import com.jalvanor.hxaudio.response.Response;
import com.jalvanor.hxaudio.response.RetData;
import com.jalvanor.hxaudio.response.RetError;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class HxAudio {
   /**
    * Least time in milliseconds between the starts of two upload requests; the uploader sleeps for
    * whatever remains.
    */
   private final int INTERVAL = 200;
   /**
    * 7040 bytes per read and the AudioRecord buffer size; at 16000 two-byte mono samples per
    * second that is 7040 / 2 / 16000 = 0.22 s of sound.
    */
   private final int BLOCK_SIZE = 80 * 88;
   /**
    * Written by the caller's thread and read by the record thread, hence volatile; reading goes on
    * while it is true.
    */
   private volatile boolean isRecording = false;
   /**
    * While true the writer and uploader wait for more chunks; once false they empty their queues
    * and end.
    */
   private volatile boolean isWriting = false;
   private RequestParams requestParams;
   private String audioName;
   private String saveMp3Path;
   private String params;

   /**
    * Opened, written and closed by the writer thread only.
    */
   FileOutputStream mStream = null;

   /**
    * PCM chunks waiting for the MP3 encoder, guarded by locking the list itself.
    */
   private ArrayList<byte[]> writeData;
   private Gson gson = new Gson();
   private RecordResultListener recordResultListener;

   /**
    * The same chunk arrays as writeData, waiting for upload; neither consumer changes their
    * contents.
    */
   private ArrayList<byte[]> pcmBuffer;
   /**
    * Last raw response or null; doPredict takes the session id from it and replaces it.
    */
   private String result;
   /**
    * Set by cancelRecord and reset by the next accepted startRecord; while set no request is sent
    * and no callback fires.
    */
   private volatile boolean isCancelRecord;
   private Thread recordThread;

   public HxAudio() {
      pcmBuffer = new ArrayList<byte[]>();
      writeData = new ArrayList<byte[]>();
   }

   /**
    * 开启录音线程
    *
    * @param savePath           录音文件存储路径
    * @param fileName           录音文件名称
    * @param params             录音业务类型参数
    * @param recordResultListener 录音结果回调
    */
   public void startRecord(String savePath, String fileName, String params, RecordResultListener recordResultListener) {
      this.recordResultListener = recordResultListener;
      // A start during a running session reports code 3 and also cancels that session.
      if (isRecording) {
         retError(3, "audio start err");
         cancelRecord();
         return;
      }
      // After a stop or cancel the previous session's threads may still be writing and sending its
      // data, which lives in this object's fields, so a new session may not start until they end.
      if (recordThread != null && recordThread.isAlive()) {
         retError(3, "audio start err");
         return;
      }
      isCancelRecord = false;
      // The request is rejected when any of the three strings is empty.
      if (TextUtils.isEmpty(savePath) || TextUtils.isEmpty(fileName) || TextUtils.isEmpty(params)) {
         retError(1, "request err");
         return;
      }
      // Flags are set before the thread starts so its loops see them, and the queues lose any
      // chunks a cancel left behind.
      isRecording = true;
      isWriting = true;
      writeData.clear();
      pcmBuffer.clear();
      this.params = params;
      // The raw params string is kept as well, to be echoed back in the success result.
      requestParams = gson.fromJson(params, RequestParams.class);
      //文件名称
      audioName = fileName + ".mp3";
      // No separator is added, so "/sdcard/rec/" and "a" give "/sdcard/rec/a.mp3"; savePath must
      // end with one.
      saveMp3Path = savePath + audioName;

      recordThread = new Thread(new RecordRunnable());
      recordThread.start();
   }

   /**
    * 录音线程
    */
   class RecordRunnable implements Runnable {

      @Override
      public void run() {
         AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, BLOCK_SIZE);
         // The handle is kept in mHandle because the writer thread encodes with it.
         mHandle = Alame.getAlame().createHandle(16000, 1, 8, 3, 6, 0, null);
         byte[] cacheData = new byte[BLOCK_SIZE];
         audioRecord.startRecording();
         // Any state but recording means the microphone did not start, so no worker threads start.
         if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            audioRecord.release();
            Alame.getAlame().destroyHandle(mHandle);
            stopRecord();
            retError(3, "audio start err");
            return;
         }
         //开启写入文件线程
         Thread writeThread = new Thread(new WriteRunnable());
         writeThread.start();
         //开启上传语音片段线程
         Thread uploadThread = new Thread(new UploadRunnable());
         uploadThread.start();
         while (isRecording) {
            int read = audioRecord.read(cacheData, 0, BLOCK_SIZE);
            if (read > 0) {
               // each queued chunk needs its own copy of the bytes read, the read buffer is reused
               byte[] chunk = Arrays.copyOf(cacheData, read);
               // Holding the writeData lock while adding to pcmBuffer puts each chunk on both
               // queues in one step; each consumer takes only its own list's lock.
               synchronized (writeData) {
                  writeData.add(chunk);
                  synchronized (pcmBuffer) {
                     pcmBuffer.add(chunk);
                  }
                  Log.e("TAG", "isRecording run:3 " + " pcmBuffer=" + pcmBuffer.size() + " writeData" + writeData.size());
               }

            }
         }
         audioRecord.stop();
         audioRecord.release();
         // Clearing both flags lets the writer and the uploader drain their queues and finish. The
         // session ends with them.
         isRecording = false;
         isWriting = false;
         // Joining keeps this thread alive until both workers end, which is what the isAlive check
         // in startRecord relies on.
         try {
            writeThread.join();
            uploadThread.join();
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * 写入录音文件线程
    */
   class WriteRunnable implements Runnable {

      @Override
      public void run() {
         try {
            // false truncates any file already at that path.
            mStream = new FileOutputStream(saveMp3Path, false);
            // The loop outlives isWriting until the queue is empty, so every chunk read before the
            // stop gets encoded.
            while (isWriting || writeData.size() > 0) {
               byte[] bytes = null;
               synchronized (writeData) {
                  if (writeData.size() > 0) {
                     bytes = writeData.get(0);
                     writeData.remove(0);
                  }
               }
               if (bytes != null) {
                  // One 16000-byte output buffer is allocated on the first chunk and reused for
                  // every chunk and for the flush.
                  if (mMp3Buff == null) {
                     mMp3Buff = new byte[16000];
                  }
                  int enCodeBytes = Alame.getAlame().encodeMp3(mHandle, bytes, bytes.length, mMp3Buff, mMp3Buff.length);
                  if (enCodeBytes > 0 && mStream != null) {
                     try {
                        mStream.write(mMp3Buff, 0, enCodeBytes);
                     } catch (IOException e) {
                        e.printStackTrace();
                     }
                  }
               }
            }
            // Writes the output the encoder still holds; skipped when no chunk was ever encoded.
            if (mMp3Buff != null) {
               int flushBytes = Alame.getAlame().flush(mHandle, mMp3Buff, mMp3Buff.length);
               if (flushBytes > 0 && mStream != null) {
                  try {
                     mStream.write(mMp3Buff, 0, flushBytes);
                  } catch (IOException e) {
                     e.printStackTrace();
                  }
               }
            }
            if (mStream != null) {
               try {
                  mStream.close();
                  mStream = null;
               } catch (IOException e) {
                  e.printStackTrace();
               }
            }
            // Only after the file is complete is the handle destroyed and marked -1.
            Alame.getAlame().destroyHandle(mHandle);
            mHandle = -1;
            mMp3Buff = null;

         } catch (Throwable t) {
            // Without its file the recording fails: the error is reported and the rest cancelled.
            retError(3, "audio start err");
            cancelRecord();
         }

      }
   }

   /**
    * 每200ms上传录音数据线程
    */
   class UploadRunnable implements Runnable {

      @Override
      public void run() {
         // Clearing the previous session's response makes the first request carry an empty session
         // id.
         result = null;
         int seq = 0;
         int offset = 0;
         // There is one request per chunk, and requests start at least INTERVAL ms apart. Queued
         // chunks, and the one read when stopRecord came, are still sent after stopRecord.
         while (isWriting || pcmBuffer.size() > 0) {
            byte[] audioData = null;
            synchronized (pcmBuffer) {
               if (pcmBuffer.size() > 0) {
                  audioData = pcmBuffer.get(0);
                  pcmBuffer.remove(0);
               }
            }

            long startTime = System.currentTimeMillis();
            if (audioData != null && audioData.length > 0) {
               // offset is the byte count sent before this chunk: the third full block goes with
               // offset 14080 and seq 2.
               result = doPredict(requestParams, audioName, audioData, false, offset, seq);
               offset += audioData.length;
               seq++;
               // null means the session was cancelled or the request got no response; reading
               // stops, code 2 is reported and the final request is skipped.
               if (result == null) {
                  stopRecord();
                  retError(2, "request err");
                  return;
               }
            }
            long timeCost = System.currentTimeMillis() - startTime;
            // A request that took 50 ms is followed by a 150 ms sleep; one over 200 ms gets none.
            if (timeCost < INTERVAL) {
               try {
                  Thread.sleep(INTERVAL - timeCost);
               } catch (InterruptedException e) {
                  e.printStackTrace();
               }
            }
         }
         // No audio, finished true, offset the total bytes sent and seq the number of chunks sent.
         result = doPredict(requestParams, audioName, null, true, offset, seq);
         if (result == null) {
            retError(2, "request err");
            return;
         } else {
            // gson.toJson of a String yields a quoted JSON string, so the response is nested as
            // text inside RetData.
            retData(0, params, saveMp3Path, gson.toJson(result));
         }
         result = null;
      }
   }

   /**
    * 发送请求
    */
   public String doPredict(RequestParams request, String audioName, byte[] audioData, boolean isLast, int offset, int seq) {
      // After a cancel no request goes out, and null ends the uploader's loop.
      if (isCancelRecord) {
         return null;
      }
      HttpUtil httpUtil = new HttpUtil(request.getUri());
      String sessionId = "";
      // The session id comes from the previous response; without one an empty string is sent.
      if (result != null) {
         Response response = gson.fromJson(result, Response.class);
         sessionId = response.getHeader().getSessionId();

      }
      String body = getRequestBody(request, sessionId, isLast, offset, seq);
      // The response is stored in result as well as returned, linking it to the next call.
      result = httpUtil.startRequest(request.getAppkey(), "00:00:5E:00:53:01", audioName, audioData, body);
      Log.e("TAG", "doPredict :result =" + result);
      return result;
   }

   /**
    * 根据相关的参数来生成请求字符串的json格式。
    */
   private String getRequestBody(RequestParams request, String sessionId, boolean isLast, int offset, int seq) {
      RequestBody requestBody = new RequestBody();
      RequestHeader requestHeader = new RequestHeader();
      requestHeader.setSessionId(sessionId);
      requestBody.setHeader(requestHeader);
      // seq, finished and offset are added to the payload object taken from the parsed params.
      JsonObject param = request.getParam();
      param.addProperty("seq", seq);
      param.addProperty("finished", isLast);
      param.addProperty("offset", offset);
      requestBody.setPayload(param);
      return gson.toJson(requestBody);
   }

   /**
    * 录音结果回调接口
    */
   public interface RecordResultListener {
      /**
       * Receives a serialized RetData on success or a RetError with code 1, 2 or 3 on failure.
       */
      void onResult(String result);
   }

   /**
    * 成功回调
    */
   private void retData(int code, String params, String path, String result) {
      RetData retData = new RetData();
      retData.setCode(code);
      retData.setParams(params);
      retData.setPath(path);
      retData.setResult(result);
      // No success is reported once the session has been cancelled.
      if (recordResultListener != null && !isCancelRecord) {
         recordResultListener.onResult(gson.toJson(retData));
      }
   }

   /**
    * 错误回调
    */
   private void retError(int code, String message) {
      RetError error = new RetError();
      error.setCode(code);
      error.setMessage(message);
      // Errors are likewise silent after a cancel, including those raised by the cancelled
      // session's own threads.
      if (recordResultListener != null && !isCancelRecord) {
         recordResultListener.onResult(gson.toJson(error));
      }
   }


   public void stopRecord() {
      // Only ends reading; the record thread then stops the microphone and the queued chunks are
      // still encoded and sent.
      isRecording = false;
   }

   public boolean getRecordStatus() {
      return isRecording;
   }

   /**
    * 取消录音，丢弃数据
    */
   public void cancelRecord() {
      // Clearing both flags and queues ends every loop at once and drops unsent and unencoded
      // chunks.
      isCancelRecord = true;
      isRecording = false;
      isWriting = false;
      writeData.clear();
      pcmBuffer.clear();
   }

   /**
    * The record thread creates this handle, and the writer thread uses it and then destroys it; when
    * the microphone does not start, the record thread destroys it.
    */
   private long mHandle;
   /**
    * Allocated by the writer on its first chunk and dropped when the file is closed.
    */
   private byte[] mMp3Buff;
}
