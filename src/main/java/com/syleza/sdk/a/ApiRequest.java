/*
 * Builds and sends one JSON POST request, then wraps the outcome in an ApiResponse. Callers create
 * it from a payload, set the URL and any headers, and then call send. Headers must be added before
 * send, because send copies them onto the connection. Send never throws: any exception or error
 * produces a response marked as failed.
 */
package com.syleza.sdk.a;

import com.syleza.sdk.LogLevel;
import com.syleza.sdk.Utility;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ApiRequest {

    String url;
    Map<String, String> headers;
    JSONObject payload;
    private ApiRequest.ResponseCallback listener;

    ApiRequest(JSONObject payload) {
        this.payload = payload;
        headers = new HashMap<String, String>();
    }

    public static ApiRequest create(final JSONObject payload) {
        return new ApiRequest(payload);
    }


    public ResponseCallback getListener() {
        return listener;
    }

    public final void setListener(ResponseCallback listener) {
        this.listener = listener;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    public ApiResponse send(){

        // These defaults are returned if anything below throws, giving status 400 with failed set
        // to true. Both are replaced only after the server's status code has been read.
        int responseCode = 400;
        boolean failed = true;
        HttpURLConnection conn = null;

        try {

            String eventData = payload.toString();

            byte[] blob = eventData.getBytes();
            byte[] compressed = Utility.compress(eventData);

            // The compressed bytes are used only when they are smaller than the plain bytes, for
            // example 300 bytes against 900. The header added here is what selects the compressed
            // branch further down.
            if(blob.length > compressed.length) {
                addHeader("Content-Encoding", "gzip");
            }

            conn = (HttpURLConnection) (new URL(url).openConnection());
            conn.setDoOutput(true);

            for (String key : headers.keySet()) {
                conn.setRequestProperty(key, headers.get(key));
            }


            conn.setRequestMethod("POST");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.connect();

            OutputStreamWriter request = null;
            OutputStream ostream = conn.getOutputStream();


            if(headers.containsKey("Content-Encoding")) {
                ostream.write(compressed);
                Utility.closeQuietly(ostream);

                Utility.log(LogLevel.DEBUG, "Request", "sending in gzipped format");

            } else {
                // Plain payloads are written as a string through a writer. Closing the stream or
                // writer completes the body before the status code is requested.
                request = new OutputStreamWriter(ostream);
                request.write(eventData);
                // close the writer
                Utility.closeQuietly(request);

                Utility.log(LogLevel.DEBUG, "Request", "sending without gzip");
            }


            responseCode = conn.getResponseCode();
            failed = false;

        } catch (MalformedURLException exception) {

        } catch (IOException exception) {

        } catch (OutOfMemoryError exception){

        } catch (Exception exception) {

        } catch (Error er) {

        } finally {
            // This runs on both success and failure, so the connection is released even after an
            // error has been caught.
            if (conn != null) {
                conn.disconnect();
            }
        }


        return ApiResponse.create(this, responseCode, failed);
    }

    public interface ResponseCallback{
        void onResponse(ApiResponse response);
    }
}
