/*
 * Stand-in for the two servers that hxaudio talks to: the evaluation server that HxAudio streams
 * to, and the warrant server behind ApiService.ssAuthorize. It checks and counts what it is sent
 * and does no speech scoring. JDK only: java stubs/EvalServer.java [port] (8765 by default), on
 * 127.0.0.1.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EvalServer {
   /** What an evaluation session has received so far. */
   static class Session {
      int requests;
      int chunks;
      long bytes;
   }

   // The server handles one request at a time.
   static final Map<String, Session> sessions = new HashMap<>();

   public static void main(String[] args) throws IOException {
      int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      server.createContext("/", exchange -> {
         try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (!"POST".equals(exchange.getRequestMethod())) {
               answer(exchange, 405, "{\"error\":\"POST only\"}");
            } else if (path.equals("/auth/authorize")) {
               authorize(exchange, new String(body, StandardCharsets.UTF_8));
            } else {
               evaluate(exchange, new String(body, StandardCharsets.ISO_8859_1));
            }
         } catch (RuntimeException e) {
            answer(exchange, 400, "{\"error\":\"bad request\"}");
         }
      });
      server.start();
      System.out.println("EvalServer (stand-in) on http://127.0.0.1:" + port + "/");
   }

   static void authorize(HttpExchange exchange, String json) throws IOException {
      for (String name : new String[] {"appid", "user_id", "timestamp", "request_sign"}) {
         if (field(json, name).isEmpty()) {
            answer(exchange, 200, "{\"code\":1,\"message\":\"" + name + " is empty\"}");
            return;
         }
      }
      long timestamp = Long.parseLong(field(json, "timestamp"));
      String available = field(json, "warrant_available");
      long expireAt = timestamp + (available.isEmpty() ? 0 : Long.parseLong(available));
      String source = field(json, "appid") + "/" + field(json, "user_id") + "/" + timestamp;
      String warrantId = UUID.nameUUIDFromBytes(source.getBytes(StandardCharsets.UTF_8)).toString();
      answer(exchange, 200, "{\"code\":0,\"message\":\"ok\",\"data\":{\"warrant_id\":\"" + warrantId
            + "\",\"expire_at\":" + expireAt + "}}");
   }

   /** body: the multipart form, one char a byte. */
   static void evaluate(HttpExchange exchange, String body) throws IOException {
      String appkey = exchange.getRequestHeaders().getFirst("appkey");
      if (appkey == null || appkey.isEmpty()) {
         answer(exchange, 401, "{\"error\":\"no appkey\"}");
         return;
      }
      String boundary = exchange.getRequestHeaders().getFirst("Content-Type").replaceFirst(".*boundary=", "");
      String text = null;
      int audio = 0;
      for (String part : body.split(Pattern.quote("--" + boundary))) {
         int split = part.indexOf("\r\n\r\n");
         if (split < 0) {
            continue;
         }
         String content = part.substring(split + 4, part.length() - 2);
         if (part.substring(0, split).contains("name=\"text\"")) {
            text = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
         } else if (part.substring(0, split).contains("name=\"audio\"")) {
            audio = content.length();
         }
      }
      String id = field(text, "sessionId");
      Session session = id.isEmpty() ? new Session() : sessions.get(id);
      if (session == null) {
         answer(exchange, 404, "{\"error\":\"unknown session\"}");
         return;
      }
      long seq = Long.parseLong(field(text, "seq"));
      if (seq != session.requests || Long.parseLong(field(text, "offset")) != session.bytes) {
         answer(exchange, 400, "{\"error\":\"expected seq " + session.requests + " and offset " + session.bytes + "\"}");
         return;
      }
      if (id.isEmpty()) {
         id = UUID.randomUUID().toString();
         sessions.put(id, session);
      }
      session.requests++;
      session.chunks += audio > 0 ? 1 : 0;
      session.bytes += audio;
      String payload = "\"seq\":" + seq + ",\"bytes\":" + session.bytes;
      if (field(text, "finished").equals("true")) {
         sessions.remove(id);
         payload += ",\"finished\":true,\"chunks\":" + session.chunks + ",\"durationMs\":" + session.bytes / 32;
      }
      answer(exchange, 200, "{\"header\":{\"sessionId\":\"" + id + "\"},\"payload\":{" + payload + "}}");
   }

   /** The value of a named field anywhere in the JSON: a string's content or a literal, "" when absent. */
   static String field(String json, String name) {
      Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(?:\"([^\"]*)\"|([^,}\\s]+))").matcher(json);
      return !m.find() ? "" : m.group(1) != null ? m.group(1) : m.group(2);
   }

   static void answer(HttpExchange exchange, int status, String json) throws IOException {
      byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(status, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
   }
}
