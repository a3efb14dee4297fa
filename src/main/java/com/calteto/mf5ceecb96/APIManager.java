/*
 * Builds a URL from the server_url setting with the name appended and reads the whole response
 * into memory in 4 KB chunks. It then decodes the body as UTF-8 and parses it as one JSON object.
 * Any network or parse failure is printed and becomes null, so callers must check the result. The
 * setting is read through ConfigSingleton, so setParentContext must have run first.
 */
package com.calteto.mf5ceecb96;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the station's web server for its data. Callers run it off the main thread.
 */
public class APIManager {

    /**
     * GETs the server's URL (a setting) plus the given name.
     * @param name - what to ask for, such as "NowPlaying" or "History".
     * @return - the parsed answer, or null when the server can't be reached or answers no JSON.
     */
    public static JSONObject getDataFromServer(String name) {
        try {
            // The name is appended as it is, with no encoding and no added slash, so server_url
            // must already end where the name begins.
            URL url = new URL(ConfigSingleton.getInstance().getSetting(R.string.server_url) + name);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                InputStream input = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = input.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                return new JSONObject(body.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
