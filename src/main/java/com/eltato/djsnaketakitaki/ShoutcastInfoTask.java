package com.eltato.djsnaketakitaki;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the status page /7.html from the server of a SHOUTcast stream, given as the stream's
 * URI, and reads it into a MediaResult. The result is null when the page can't be had or read.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, MediaResult> {

    /** Receives the result on the main thread. Not called when the task was cancelled. */
    public interface Listener {
        void onShoutcastInfo(MediaResult result);
    }

    private static final int TIMEOUT_MS = 5000;
    /** The page is one short line; anything past this is not read. */
    private static final int MAX_PAGE_CHARS = 16 * 1024;
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
                                                        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final Listener listener;

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected MediaResult doInBackground(String... params) {
        String streamUri = ((params != null) && (params.length > 0)) ? params[0] : null;
        if (streamUri == null) {
            return null;
        }

        HttpURLConnection connection = null;
        try {
            URI uri = new URI(streamUri.trim());
            String host = uri.getHost();
            if ((host == null) || (host.length() == 0)) {
                return null;
            }
            int port = (uri.getPort() > 0) ? uri.getPort() : 80;

            // Servers answer browsers with the page and anything else with the stream, hence
            // the User-Agent.
            URL url = new URL("http", host, port, "/7.html");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            return parse(readPage(connection.getInputStream()));
        } catch (IOException | URISyntaxException | RuntimeException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(MediaResult result) {
        if (listener != null) {
            listener.onShoutcastInfo(result);
        }
    }

    /** Reads up to MAX_PAGE_CHARS characters of the page as UTF-8, then closes the stream. */
    private static String readPage(InputStream in) throws IOException {
        Reader reader = new InputStreamReader(in, "UTF-8");
        try {
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[1024];
            int count;
            while ((page.length() < MAX_PAGE_CHARS) && ((count = reader.read(buffer)) != -1)) {
                page.append(buffer, 0, count);
            }
            return page.toString();
        } finally {
            reader.close();
        }
    }

    /**
     * The body holds "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
     * BITRATE,SONGTITLE". The song title is everything after the sixth comma, commas included.
     * Null when the body is missing, has too few fields or a number does not parse.
     */
    static MediaResult parse(String page) {
        Matcher matcher = BODY.matcher(page);
        if (!matcher.find()) {
            return null;
        }

        String[] fields = matcher.group(1).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }

        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }

        return new MediaResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                               fields[6].trim());
    }
}
