/*
 * Reads at most MAX_BYTES of the body at url, with five-second connect and read timeouts, then
 * scans the body as Latin-1 text with one pattern. Each match yields group 1, an address after
 * FileN= or <location>, or else group 2, a line that starts with a scheme and ://. Read failures
 * are logged and leave the result empty.
 */
package com.jalretor.en.linea.de.peru.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a playlist and lists the stream addresses it names, in order: PLS FileN= entries, XSPF
 * locations and M3U, M3U8 or TXT lines that are addresses. An address that can't be read, or
 * whose body outgrows any playlist (a live stream), gives no entries.
 */
public class PlsParser {
    private static final int MAX_BYTES = 16 * 1024;
    private static final int TIMEOUT_MS = 5000;
    private static final Pattern ENTRY = Pattern.compile(
            "(?:^\\s*File\\d+\\s*=|<location>)\\s*([a-z][a-z0-9+.-]*://[^\\s<]+)|^\\s*([a-z][a-z0-9+.-]*://\\S+)",
            Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

    private final String url;

    public PlsParser(String url) {
        this.url = url;
    }

    public ArrayList<String> getUrls() {
        ArrayList<String> urls = new ArrayList<>();
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // This check stops an endless stream, which would otherwise never end the
                    // loop. For example, 12288 bytes read plus a 4096-byte chunk makes 16384,
                    // which is still kept, but one byte more returns the empty list.
                    if (body.size() + read > MAX_BYTES) return urls;
                    body.write(buffer, 0, read);
                }
            }
            // ISO-8859-1 maps every byte to one char, so any body decodes without error.
            Matcher matcher = ENTRY.matcher(body.toString("ISO-8859-1"));
            while (matcher.find()) {
                urls.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
            }
        } catch (IOException e) {
            Log.i("PlsParser", url + ": " + e);
        }
        return urls;
    }
}
