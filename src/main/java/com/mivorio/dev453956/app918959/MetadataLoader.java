/*
 * The parent's onPostExecute delivers the result to the callback, so this class only fetches and
 * parses. Any network, read or number error, and any body with fewer than seven fields, yields
 * TrackMetadata.empty() instead of an exception.
 */
package com.mivorio.dev453956.app918959;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's figures from the SHOUTcast server's status page 7.html next to the stream,
 * whose body is "current listeners,stream status,peak,max,unique listeners,bitrate,song title".
 */
public class MetadataLoader extends MetadataTask<String> {

    public MetadataLoader(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(new URL(params[0]), "7.html");
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            // SHOUTcast answers a browser with the page, any other client with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // The size check comes after each read, so reading stops once 65536 bytes are held;
            // the body can reach 65536 + 4095 bytes.
            while ((count = in.read(buffer)) != -1 && out.size() < 65536) {
                out.write(buffer, 0, count);
            }
            in.close();

            // fromHtml strips the page's markup, leaving only the comma-separated text.
            String body = Html.fromHtml(out.toString("UTF-8")).toString().trim();
            // A limit of 7 keeps any commas in the song title inside fields[6]; for example,
            // "3,1,5,100,4,128,A, B" gives the title "A, B".
            String[] fields = body.split(",", 7);
            if (fields.length < 7) {
                return TrackMetadata.empty();
            }

            TrackMetadata metadata = new TrackMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            // The second field, the stream status, is stored as online.
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.description = fields[6].trim();
            return metadata;
        }
        catch (IOException | NumberFormatException e) {
            e.printStackTrace();
            return TrackMetadata.empty();
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
