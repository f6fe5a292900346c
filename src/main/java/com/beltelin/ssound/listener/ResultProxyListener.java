/*
 * Callback contract for an evaluation session. It covers readiness, begin and end, recording stop,
 * JSON results, volume updates, length and voice-detection timeouts, raw recording buffers, and
 * playback completion.
 */
package com.beltelin.ssound.listener;

import com.beltelin.ssound.entity.ResultBodyClone;

import org.json.JSONObject;

public interface ResultProxyListener {

    void onReady();


    void onBegin();

    void onEnd(ResultBodyClone body);
    void onRecordStop();
    void onResult(JSONObject o);

    void onUpdateVolume(int volume);

    void onRecordLengthOut();  //时长超过上限

    void onFrontVadTimeOut();  //没检测到人声
    void onBackVadTimeOut();

    void onRecordingBuffer(byte[] data, int len);

    void onPlayCompleted();
}
