package com.mivorio.dev453956.app918959;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

public final class DownloadUtils {

    private DownloadUtils() {
    }

    /** Told how much to expect, then asked after each chunk whether to stop. */
    public interface ProgressListener {
        int getBufferSize();

        /** Returns true to cancel the copy. */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    /** An HTTP GET for url with the given Accept header (and User-Agent, if any) and timeouts. */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
            int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    /** True when the response's content type (parameters ignored) is one of mimeTypes. */
    public static boolean isContentTypeUnacceptable(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        int i = contentType.indexOf(';');
        String mimeType = (i >= 0 ? contentType.substring(0, i) : contentType).trim();
        for (String unacceptable : mimeTypes) {
            if (unacceptable.equalsIgnoreCase(mimeType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the response body to file, one buffer of listener.getBufferSize() bytes at a time,
     * reporting the bytes so far after each. A cancelled or failed copy leaves no file behind, so
     * it is never mistaken for a finished download. Returns false when cancelled.
     */
    public static boolean downloadToFile(HttpURLConnection connection, File file, ProgressListener listener)
            throws IOException {
        boolean complete = false;
        try {
            InputStream in = connection.getInputStream();
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            byte[] buffer = new byte[listener.getBufferSize()];
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            try (OutputStream out = new FileOutputStream(file)) {
                long total = 0;
                int filled;
                do {
                    filled = 0;
                    int n;
                    while (filled < buffer.length && (n = in.read(buffer, filled, buffer.length - filled)) != -1) {
                        filled += n;
                    }
                    out.write(buffer, 0, filled);
                    total += filled;
                    if (listener.onProgress(total)) {
                        return false;
                    }
                } while (filled == buffer.length);
            } finally {
                in.close();
            }
            complete = true;
            return true;
        } finally {
            connection.disconnect();
            if (!complete) {
                file.delete();
            }
        }
    }
}
