/*
 * Fetches a Shoutcast server's status page on a background thread and turns it into
 * StreamMetadata. doInBackground builds the page URL from the stream URL and requires HTTP 200. It
 * then reads a bounded body with readBody and matches it in parse. Every way of failing goes
 * through fail with a reason code. The base class reports that reason from onPostExecute before
 * deliver passes the null result on. The connection is disconnected in the finally block whether
 * or not the load succeeded.
 */
package com.galdaza.slowremix.dj;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's Shoutcast status page, /7.html on the stream's host and port. Executed
 * with the stream's URL; calls onLoadFinished with the metadata, or onError and then
 * onLoadFinished(null).
 */
public class StreamMetadataLoader extends TrackInfoLoader<String, StreamMetadata> {

    private static final int TIMEOUT_MILLIS = 5000;
    // Shoutcast sends the status page only to browsers. Any other client gets the stream itself.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android)";
    // The status page is one short line. A longer answer is the stream or some other page.
    private static final int MAX_BODY_CHARS = 4096;
    // CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
    // inside the body. The title is the rest of the body, so it may hold commas itself.
    private static final Pattern STATUS = Pattern.compile(
            "<body>(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public StreamMetadataLoader(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        // Only the first parameter is used. Executing with no URL throws
        // ArrayIndexOutOfBoundsException, which neither catch clause handles.
        String url = urls[0];
        HttpURLConnection connection = null;
        try {
            // Same scheme, host and port as the stream; the stream's path is dropped.
            URL stream = new URL(url);
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(),
                    "/7.html");
            connection = (HttpURLConnection) statusPage.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            // Any status other than 200, such as 404, is reported as a wrong answer rather than no
            // answer.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return fail(url, ERROR_WRONG_ANSWER);
            }
            StreamMetadata metadata = parse(readBody(connection));
            // parse returns null in two cases: an over-long body, where readBody gave null, and a
            // body that does not match STATUS.
            return metadata != null ? metadata : fail(url, ERROR_WRONG_ANSWER);
        } catch (ProtocolException e) {
            // It answered, but not in HTTP.
            return fail(url, ERROR_WRONG_ANSWER);
        } catch (IOException e) {
            // Any other I/O failure, including connect and read timeouts, counts as no answer.
            // ProtocolException is itself an IOException, so it has to be caught first to keep its
            // own reason.
            return fail(url, ERROR_NO_ANSWER);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    void deliver(StreamMetadata metadata) {
        callback.onLoadFinished(metadata);
    }

    /** Returns the body, or null when it is longer than a status page can be. */
    private static String readBody(HttpURLConnection connection) throws IOException {
        // try-with-resources closes the reader and the stream under it before disconnect runs in
        // doInBackground's finally.
        try (Reader reader = new InputStreamReader(connection.getInputStream(),
                StandardCharsets.UTF_8)) {
            // The buffer holds one char more than the limit, and filling it completely is how an
            // over-long body is detected without reading the rest. For example, a 5000-char reply
            // stops after 4097 chars and returns null, while exactly 4096 chars are accepted.
            char[] buffer = new char[MAX_BODY_CHARS + 1];
            int length = 0;
            int count;
            // read may return fewer chars than asked for, so the loop continues until the buffer
            // is full or the stream ends.
            while (length < buffer.length
                    && (count = reader.read(buffer, length, buffer.length - length)) != -1) {
                length += count;
            }
            return length <= MAX_BODY_CHARS ? new String(buffer, 0, length) : null;
        }
    }

    /** Returns the metadata the status page holds, or null when the body is not a status page. */
    private static StreamMetadata parse(String body) {
        if (body == null) {
            return null;
        }
        Matcher matcher = STATUS.matcher(body);
        if (!matcher.find()) {
            return null;
        }
        // Each number group has 1 to 9 digits, so parseInt never overflows (999999999 fits an int)
        // and never throws. Group 7 always takes part in a match, so the title may be empty but is
        // never null.
        return new StreamMetadata(number(matcher, 1), number(matcher, 2), number(matcher, 3),
                number(matcher, 4), number(matcher, 5), number(matcher, 6), matcher.group(7));
    }

    private static int number(Matcher matcher, int group) {
        return Integer.parseInt(matcher.group(group));
    }
}
