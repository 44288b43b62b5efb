// Stand-in for the usage and message server, which is not to be had: a small HTTP server on
// 127.0.0.1 and a free port that runs and tests start in-process and point the app's Constants at.
package com.quarolio.device;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UsageMessageServer {
    private static final List<String> USAGE_FIELDS =
            Arrays.asList("vTransId", "vToken", "vUIDSource", "vUIDReceive", "bType", "iStep");

    /** Every usage entry posted to /api/xcloud/log, accepted or not. */
    public final List<Map<String, String>> usageEntries = Collections.synchronizedList(new ArrayList<>());
    private final List<Map<String, String>> messages = new ArrayList<>();
    private final HttpServer server;

    public UsageMessageServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/xcloud/log", form(this::log));
        server.createContext("/api/xtalk/add_message", form(this::addMessage));
        server.createContext("/api/xtalk/get_message", form(this::getMessage));
        server.start();
    }

    /** Points the app's server settings at this server. */
    public UsageMessageServer useForApp() {
        Constants.URL_UPDATE_XCLOUD_USAGE = url("/api/xcloud/log");
        Constants.URL_GET_OFFLINE_MSG = url("/api/xtalk/get_message");
        return this;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized Map<String, Object> log(Map<String, String> entry) {
        usageEntries.add(entry);
        boolean complete = true;
        for (String field : USAGE_FIELDS) {
            complete &= entry.get(field) != null && !entry.get(field).isEmpty();
        }
        return status(complete ? "1" : "0");
    }

    private synchronized Map<String, Object> addMessage(Map<String, String> form) {
        Map<String, String> message = new LinkedHashMap<>();
        for (String field : Arrays.asList("vUIDSource", "vUIDReceive", "vMessage")) {
            message.put(field, form.get(field));
        }
        message.put("bRead", "0");
        messages.add(message);
        return status("1");
    }

    private synchronized Map<String, Object> getMessage(Map<String, String> form) {
        List<Map<String, String>> unread = new ArrayList<>();
        for (Map<String, String> message : messages) {
            if ("0".equals(message.get("bRead")) && message.get("vUIDReceive").equals(form.get("vUIDReceive"))) {
                message.put("bRead", "1");
                unread.add(message);
            }
        }
        Map<String, Object> answer = status("1");
        answer.put("data", unread);
        return answer;
    }

    private static Map<String, Object> status(String status) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", status);
        return answer;
    }

    private interface FormHandler {
        Map<String, Object> answer(Map<String, String> form);
    }

    private static HttpHandler form(FormHandler handler) {
        return (HttpExchange exchange) -> {
            byte[] reply = new Gson().toJson(handler.answer(parse(readAll(exchange.getRequestBody()))))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        };
    }

    private static Map<String, String> parse(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, n);
        }
        return body.toString("UTF-8");
    }
}
