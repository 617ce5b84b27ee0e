package com.quaderio.kicauan_cucak_ijo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's Shoutcast server for its status page, scheme://host:port/7.html, and
 * parses it. The listener hears on the main thread: onMetadata with the status, or onError with
 * one of the negative codes below; a cancelled task calls neither.
 */
class StreamMetadataTask extends TrackInfoTask<String, StreamMetadata> {

    /** The URL is bad, or connecting or reading failed. */
    static final int ERROR_CONNECTION = -1;
    /** The server answered with another HTTP status than 200 OK. */
    static final int ERROR_HTTP_STATUS = -2;
    /** The page is not a status line. */
    static final int ERROR_PARSE = -3;

    /** A stalled server must not hold the task (and the tasks queued after it) for long. */
    private static final int TIMEOUT_MILLIS = 10000;

    interface Listener {
        void onMetadata(StreamMetadata metadata);

        void onError(String message, int errorCode);
    }

    private final Listener listener;
    private String errorMessage;
    private int errorCode;

    StreamMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        HttpURLConnection connection = null;
        String page;
        try {
            URL stream = new URL(uris[0]);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Shoutcast servers send the stream itself, not the page, to clients they don't
            // take for a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return fail("HTTP " + responseCode + " for " + status, ERROR_HTTP_STATUS);
            }
            page = read(connection.getInputStream());
        } catch (IOException e) {
            return fail(String.valueOf(e), ERROR_CONNECTION);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        StreamMetadata metadata = StreamMetadata.parse(page);
        return metadata != null ? metadata : fail("Not a status line: " + page, ERROR_PARSE);
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (metadata != null) {
            listener.onMetadata(metadata);
        } else {
            listener.onError(errorMessage, errorCode);
        }
    }

    private StreamMetadata fail(String message, int code) {
        errorMessage = message;
        errorCode = code;
        return null;
    }

    private String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) > 0 && !isCancelled()) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
