/*
 * Works on the IntentService worker thread and sends exactly one local broadcast per intent. The
 * reply starts as ERROR and becomes RINGTONE_SET only after the default sound has been set. Every
 * failure along the way leaves ERROR.
 */
package com.mivorio.dev453956.app918959;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes an episode the default ringtone (type 1), notification sound (2) or alarm (4): its audio,
 * a bundled asset or the downloaded file, is copied to the matching public folder, added to
 * MediaStore and set through RingtoneManager. Replies RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    static final String PREFIX = "com.mivorio.dev453956.app918959.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem audioItem = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String audioFolder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra the type defaults to ringtone.
        int ringtoneType = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        // Starts as ERROR, so any exception caught below leaves ERROR as the reply.
        String action = PREFIX + "ERROR";
        try {
            // For "episodes/ep1.mp3" the name is "ep1.mp3"; it becomes the file name and the title
            // fallback.
            String name = Uri.parse(audioItem.uri).getLastPathSegment();
            // Notification goes to Notifications, alarm to Alarms, any other type to Ringtones.
            String folderName = ringtoneType == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : ringtoneType == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : Environment.DIRECTORY_RINGTONES;

            InputStream in;
            if (audioItem.isAsset()) {
                String path = audioItem.uri;
                // Folder "Podcast35819" and uri "ep1.mp3" open the asset "Podcast35819/ep1.mp3";
                // an empty folder opens the uri as it is.
                if (audioFolder != null && audioFolder.length() > 0) {
                    path = audioFolder + "/" + path;
                }
                in = getAssets().open(path);
            }
            else {
                in = new FileInputStream(AudioCacheMap.filePathFor(audioItem.uri));
            }

            // The extension comes from the name, e.g. "mp3"; an unknown one gives a null MIME type
            // and the audio/mpeg fallback.
            String extension = MimeTypeMap.getFileExtensionFromUrl(name);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, audioItem.title != null && audioItem.title.length() > 0 ? audioItem.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // Only the flag matching the type is true; any other type sets all three false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            ContentResolver resolver = getContentResolver();
            Uri newUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Since Android 10 MediaStore writes the public folder itself: the copy goes through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName);
                // The row is inserted first, and the copy is then written into the stream
                // MediaStore opens for it.
                newUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy(in, resolver.openOutputStream(newUri));
            }
            else {
                File folder = Environment.getExternalStoragePublicDirectory(folderName);
                // The copy is written before the row is inserted, and DATA points the row at that
                // copy.
                folder.mkdirs();
                File target = new File(folder, name);
                copy(in, new FileOutputStream(target));

                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                newUri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            }

            // Only if this call returns does the reply switch to RINGTONE_SET.
            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, newUri);
            action = PREFIX + "RINGTONE_SET";
        }
        catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * Takes ownership of both streams: the finally closes them, output first, even when a read or
     * write fails.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        finally {
            out.close();
            in.close();
        }
    }
}
