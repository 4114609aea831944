package tech.briterix;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

import java.io.IOException;

public class Tools {

    /**
     * Posts the JSON object to the url and returns the server's response. Blocks on network I/O,
     * so call it off the main thread.
     */
    public static HttpResponse jsonRequest(String url, JSONObject json) throws IOException {
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(json.toString(), "UTF-8"));
        post.setHeader("Content-Type", "application/json");
        return new DefaultHttpClient().execute(post);
    }
}
