package com.renvafen.maqaril1;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the status page (7.html) of a Shoutcast stream's server and reports it as a
 * ShoutcastInfo, or ShoutcastInfo.empty() when it can't be had.
 */
public class StreamInfoTask extends TrackInfoTask<String> {
    private final ShoutcastInfoListener listener;

    public StreamInfoTask(ShoutcastInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(urls[0]);
            URL pageUrl = new URL("http", streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection)pageUrl.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // Shoutcast serves the audio stream instead of the page unless the client looks like
            // a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ShoutcastInfo.empty();
            }
            // The page is one short line. Reading stops at 8 KB, so a server that sends audio
            // after all can't keep the task reading.
            Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8);
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[1024];
            int count;
            while ((page.length() < 8192) && ((count = reader.read(buffer)) > 0)) {
                page.append(buffer, 0, count);
            }
            reader.close();
            return ShoutcastInfo.parse(page.toString());
        } catch (IOException e) {
            return ShoutcastInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        listener.onShoutcastInfo((ShoutcastInfo)result);
    }
}
