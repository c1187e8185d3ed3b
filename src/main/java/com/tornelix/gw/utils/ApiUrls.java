package com.tornelix.gw.utils;

import app.config.AppConstants;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends a SOAP 1.2 envelope to the booking backend (AppConstants.backendUrl) and hands back the
 * reply as text, or null when the backend could not be reached.
 */
public class ApiUrls {

    private static final ApiUrls instance = new ApiUrls();

    public static ApiUrls getInstance() {
        return instance;
    }

    public String encodeRequest(String soapEnvelope) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(AppConstants.backendUrl()).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(soapEnvelope.getBytes(StandardCharsets.UTF_8));
            }
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; in != null && (read = in.read(buffer)) != -1; ) {
                reply.write(buffer, 0, read);
            }
            return reply.toString("UTF-8");
        } catch (Exception e) {
            AppUtils.logError(e);
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
