/*
 * Downloads one URL per queued request into a file path, and reports each stage as a local
 * broadcast: downloading, progress, downloaded, error or cancelled. Each broadcast copies the
 * request intent's extras and adds the source URI. onHandleIntent reads the extras on the worker
 * thread and calls downloadFile, which opens the connection through DownloadUtils and streams the
 * data through a ProgressReporter. Cancels arrive in onStartCommand on the main thread, which
 * matches them against the volatile fields of the current request and sets the cancelled flags
 * that onProgress returns. onCreate must run before anything is broadcast, because it sets
 * broadcastManager.
 */
package com.mivorio.dev453956.app918959;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {//NO_UCD

    /**
     * Set in onCreate, and every broadcast method sends through it.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Replaced on each downloadFile call, so onStartCommand and onDestroy can flag the transfer
     * currently running.
     */
    ProgressReporter progressReporter;

    /**
     * Written by onHandleIntent on the worker thread and read by onStartCommand on the main
     * thread; they identify which request a cancel applies to.
     */
    private volatile String downloadUrl;
    private volatile long timestamp;
    private volatile boolean cancelled;

    /**
     * The platform creates services through a no-argument constructor; the name given to
     * IntentService is used for its worker thread.
     */
    @SuppressWarnings("unused")
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the saved file on success, or when the file already exists and overwrite is false.
     * Returns null on null arguments or on an IOException, which is broadcast as an error. If no
     * file name can be guessed, the IllegalArgumentException propagates to the caller.
     */
    private File downloadFile( String downloadUrl, String destinationPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent )
    {
        if( downloadUrl == null || destinationPath == null )
            return null;
        File savedFile = new File( destinationPath );
        if( savedFile.isDirectory() ) {
            // A directory destination gets a name taken from the URL; for example, a URL ending in
            // /docs/report.pdf is saved as report.pdf inside that directory.
            String filename = URLUtil.guessFileName(downloadUrl, null, null);
            if( filename == null )
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            savedFile = new File( savedFile, filename );
        }
        // Ensure we don't overwrite existing files if we aren't suppose to
        if( !overwrite && savedFile.exists() ) {
            // Returning here skips the DOWNLOADING broadcast, but onHandleIntent still reports the
            // existing file as DOWNLOADED.
            return savedFile;
        }

        // Use Wifi lock
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try
        {
            if( wifiLock != null )
            {
                // With reference counting off, the single release in the finally block frees the
                // lock; if acquire throws, the failure is only logged and the download goes on
                // without the lock.
                wifiLock.setReferenceCounted( false );
                try
                {

                    wifiLock.acquire();
                }
                catch( UnsupportedOperationException e )
                {
                    e.printStackTrace();
                }
            }
            String savedFilePath = savedFile.getAbsolutePath();
            Intent broadcastIntent = new Intent( "com.mivorio.dev453956.app918959.FileDownloader.broadcast.DOWNLOADING" );
            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
            if( requestIntent != null ) {
                // Receivers can match the broadcast to their request by its copied extras; TO is
                // then overwritten with the resolved absolute path, which differs from the
                // requested path when a directory was given.
                broadcastIntent.putExtras( requestIntent.getExtras() );
            }
            if( true )// Always pass FROM & TO
            {
                broadcastIntent.putExtra( "com.mivorio.dev453956.app918959.extra.FROM_URI", downloadUrl );
                broadcastIntent.putExtra( "com.mivorio.dev453956.app918959.extra.TO_PATH", savedFilePath );
            }
            broadcastManager.sendBroadcast( broadcastIntent );
            // Stored in the field before the connection opens, so a cancel that arrives
            // mid-transfer reaches this reporter; the reporter keeps a copy of the request intent.
            ProgressReporter progressReporter = this.progressReporter = new ProgressReporter( downloadUrl, new Intent( requestIntent ) );
            if( downloadUrl == null )
                throw new IllegalArgumentException("spec cannot be null");
            HttpURLConnection connection = DownloadUtils.openConnection(downloadUrl, acceptHeader, null, 30000, 60000);
            if( connection != null )
            {
                // A listed content type becomes a FileNotFoundException, an IOException, so the
                // catch below broadcasts it as an error and nothing is saved.
                if( unacceptableMimeTypes != null && DownloadUtils.isContentTypeUnacceptable(connection, unacceptableMimeTypes) )
                    throw new FileNotFoundException("Unacceptable content-type.");
                DownloadUtils.downloadToFile(connection, savedFile, progressReporter);
            }
            return savedFile;
        }
        catch( IOException e )
        {
            e.printStackTrace();
            broadcastError( downloadUrl, e.getMessage(), requestIntent );
        }
        finally
        {
            // The isHeld check covers the case where acquire failed and the lock was never taken.
            if( wifiLock != null && wifiLock.isHeld() )
                wifiLock.release();
        }
        // Reached only after the IOException has been broadcast; returning null keeps
        // onHandleIntent from also reporting success.
        return null;
    }

    /**
     * Turns DownloadUtils callbacks into PROGRESS broadcasts. Its cancelled flag is written on the
     * main thread by onStartCommand or onDestroy and checked on every onProgress call.
     */
    final class ProgressReporter implements DownloadUtils.ProgressListener
    {
        private String url;
        private Intent requestIntent;
        boolean cancelled;
        /**
         * Stays 0 until setTotalBytes is called, which affects the buffer size and the TOTAL_BYTES
         * extra.
         */
        private long totalBytes;

        ProgressReporter( String url, Intent requestIntent )
        {
            this.url = url;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getBufferSize()
        {
            // Five percent of the total size, with a floor of 2097152 bytes. A 100,000,000-byte
            // download gets a 5,000,000-byte buffer, while anything up to 40 MiB, or an unknown
            // size of 0, gets the floor.
            return Math.max( (int) (totalBytes * 0.05), 2097152 );
        }

        @Override
        public final boolean onProgress(long progressBytes)
        {
            // Once the flag is set, progress broadcasts stop and true is returned to
            // DownloadUtils.
            if( !cancelled )
                broadcastProgress( url, progressBytes, totalBytes, requestIntent );
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    // Broadcast cancelled
    private void broadcastCancelled( String downloadUrl, Intent requestIntent )
    {
        // Carries only the request's extras and FROM, with no path, since the file may not have
        // been written.
        Intent broadcastIntent = new Intent( "com.mivorio.dev453956.app918959.FileDownloader.broadcast.CANCELLED" );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        if( requestIntent != null ) {
            broadcastIntent.putExtras( requestIntent.getExtras() );
        }
        if( true )// Always pass FROM
        {
            broadcastIntent.putExtra( "com.mivorio.dev453956.app918959.extra.FROM_URI", downloadUrl );
        }
        broadcastManager.sendBroadcast( broadcastIntent );
    }

    // Broadcast error
    private void broadcastError( String downloadUrl, String errorMessage, Intent requestIntent)
    {
        Intent broadcastIntent = new Intent( "com.mivorio.dev453956.app918959.FileDownloader.broadcast.ERROR" );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        if( requestIntent != null ) {
            broadcastIntent.putExtras( requestIntent.getExtras() );
        }
        if( true )// Always pass FROM & error message
        {
            broadcastIntent.putExtra( "com.mivorio.dev453956.app918959.extra.FROM_URI", downloadUrl );
            // The message comes from the exception and may be null.
            broadcastIntent.putExtra( "com.mivorio.dev453956.app918959.extra.ERROR_MESSAGE", errorMessage );
        }
        broadcastManager.sendBroadcast( broadcastIntent );
    }

    // Broadcast progress
    private void broadcastProgress( String downloadUrl, long progressBytes, long totalBytes, Intent requestIntent )
    {
        Intent broadcastIntent = new Intent( "com.mivorio.dev453956.app918959.FileDownloader.broadcast.PROGRESS" );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        if( requestIntent != null ) {
            broadcastIntent.putExtras( requestIntent.getExtras() );
        }
        if( true )// Always pass FROM & progress
        {
            // Sent for each onProgress call while not cancelled; TOTAL_BYTES is 0 if the total was
            // never set.
            broadcastIntent.putExtra( "com.mivorio.dev453956.app918959.extra.FROM_URI", downloadUrl );
            broadcastIntent.putExtra( "com.mivorio.dev453956.app918959.extra.PROGRESS_BYTES", progressBytes );// Sent in bytes
            broadcastIntent.putExtra( "com.mivorio.dev453956.app918959.extra.TOTAL_BYTES", totalBytes );// Sent in bytes
        }
        broadcastManager.sendBroadcast( broadcastIntent );
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before any intent is handled, since every broadcast depends on it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy() {
        // Stopping mid-download, for example after a cancel calls stopSelf, flags both the service
        // and the active reporter, so the next onProgress returns true.
        cancelled = true;
        if(progressReporter!=null)
        {
            progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it reaches the queue only so the service stops.
        if( "com.mivorio.dev453956.app918959.FileDownloader.action.CANCEL".equals(intent.getAction()) )
            return;
        // Kept in the volatile fields so that a later cancel can be matched against this request.
        downloadUrl = intent.getStringExtra("com.mivorio.dev453956.app918959.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev453956.app918959.extra.TIMESTAMP", 0);
        String destinationPath = intent.getStringExtra("com.mivorio.dev453956.app918959.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev453956.app918959.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev453956.app918959.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev453956.app918959.extra.OVERWRITE", true);

        if (downloadUrl != null && destinationPath != null ) {
            File savedFile = downloadFile(downloadUrl, destinationPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancel wins: a cancelled run reports CANCELLED even if a file came back. A null file
            // without a cancel has already been reported as an error inside downloadFile.
            if( cancelled )
                broadcastCancelled(downloadUrl, intent);
            else if( savedFile != null )
                broadcastDownloaded(downloadUrl, savedFile.getAbsolutePath(), intent);
        } else {
            // downloadUrl may be null here, so the FROM extra of this error can be null.
            broadcastError(downloadUrl, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips the cancel check and goes straight to the superclass.
        if(intent!=null)
        {
            String action = intent.getAction();
            // Handled here on the main thread, so a cancel takes effect while onHandleIntent is
            // still busy downloading.
            if(action!=null && action.equals("com.mivorio.dev453956.app918959.FileDownloader.action.CANCEL"))
            {
                String url = intent.getStringExtra( "com.mivorio.dev453956.app918959.extra.FROM_URI" );
                long timestamp = intent.getLongExtra("com.mivorio.dev453956.app918959.extra.TIMESTAMP", 0);
                boolean timestampValid = true;
                // For example, if the running request has timestamp 1000, a cancel stamped 900 is
                // older and is ignored, while 1000 or later passes. A timestamp of 0 on either
                // side also passes.
                if( timestamp != 0 )// If the caller specified a timestamp
                {
                    if( this.timestamp != 0 )// If we have a timestamp
                    {
                        if(timestamp < this.timestamp )// Caller's timestamp must be equal/after ours
                            timestampValid = false;
                    }
                }
                // A cancel without a URL stops whatever is running; otherwise the URL must be
                // non-empty, equal the current downloadUrl and pass the timestamp check.
                if ( url == null || (url.length() > 0 && url.equals(downloadUrl) && timestampValid) )
                {
                    cancelled = true;
                    if(progressReporter!=null)
                    {
                        progressReporter.cancelled = true;
                    }
                    // Sends the current downloadUrl, but with the cancel intent's extras rather
                    // than the original request's.
                    broadcastCancelled(downloadUrl, intent);
                    stopSelf();// End the service
                }
            }
        }
        // Every intent, cancels included, is queued by the superclass for onHandleIntent;
        // unmatched cancels are dropped there.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastDownloaded( String downloadUrl, String savedFilePath, Intent requestIntent)
    {
        // Sent only when downloadFile returned a file and no cancel was flagged.
        Intent broadcastIntent = new Intent( "com.mivorio.dev453956.app918959.FileDownloader.broadcast.DOWNLOADED" );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        if( requestIntent != null ) {
            broadcastIntent.putExtras( requestIntent.getExtras() );
        }
        if( true )// Always pass FROM & TO
        {
            broadcastIntent.putExtra( "com.mivorio.dev453956.app918959.extra.FROM_URI", downloadUrl );
            broadcastIntent.putExtra( "com.mivorio.dev453956.app918959.extra.TO_PATH", savedFilePath );
        }
        broadcastManager.sendBroadcast( broadcastIntent );
    }

}
