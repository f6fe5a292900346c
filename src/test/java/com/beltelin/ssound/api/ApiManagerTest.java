/*
 * Checks ssAuthorize end to end against a MockWebServer: the WarrantParam fields must arrive as a
 * JSON POST to /auth/authorize under their own snake_case names. The snake_case answer must come
 * back mapped onto WarrantEntity, with warrant_id read into data.warrantId and expire_at into
 * data.expireAt.
 */
package com.beltelin.ssound.api;

import static org.junit.Assert.assertEquals;

import com.beltelin.ssound.entity.WarrantEntity;
import com.beltelin.ssound.entity.WarrantParam;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class ApiManagerTest {

    @Test
    public void ssAuthorizePostsTheParamAndParsesTheWarrant() throws Exception {
        MockWebServer server = new MockWebServer();
        // The mock serves this single queued answer to the first request; expire_at is the
        // request's timestamp plus warrant_available, 1700000000 + 3600.
        server.enqueue(new MockResponse().setBody(
                "{\"code\":0,\"message\":\"ok\",\"data\":{\"warrant_id\":\"w-1\",\"expire_at\":1700003600}}"));
        server.start();
        WarrantParam param = new WarrantParam();
        param.appid = "app";
        param.user_id = "user";
        param.timestamp = "1700000000";
        param.user_client_ip = "127.0.0.1";
        param.warrant_available = 3600;
        param.request_sign = "sign";

        // blockingFirst waits for the observable's first item, so the whole exchange is over when
        // it returns.
        WarrantEntity warrant = ApiManager.getInstance().getApiService(server.url("/").toString())
                .ssAuthorize(param).blockingFirst();

        // takeRequest gives the request the server recorded, so its method, path and body can be
        // checked after the call.
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("/auth/authorize", request.getPath());
        JsonObject body = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
        assertEquals("app", body.get("appid").getAsString());
        assertEquals("user", body.get("user_id").getAsString());
        assertEquals("1700000000", body.get("timestamp").getAsString());
        assertEquals(3600, body.get("warrant_available").getAsInt());
        assertEquals("sign", body.get("request_sign").getAsString());
        assertEquals(0, warrant.code);
        assertEquals("w-1", warrant.data.warrantId);
        // The long literal makes the comparison use the long overload, so expire_at must land in a
        // numeric field of at least that range.
        assertEquals(1700003600L, warrant.data.expireAt);
        server.shutdown();
    }
}
