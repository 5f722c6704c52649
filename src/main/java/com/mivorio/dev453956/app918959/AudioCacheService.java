/*
 * Tracks audio downloads for an in-memory AudioCacheMap, persists that map to named cache files,
 * and runs as both a started and a bound Android service. Requests arrive as onStartCommand
 * actions or as direct calls through the binder. Work is handed to separate downloader, saver,
 * loader and updater services. Their local-broadcast replies come back to four inner receivers,
 * which update the map, the pending URI set and a foreground counter, then re-broadcast under this
 * service's own actions. Maps are kept in a static registry keyed by filename, so switching files
 * can reuse a map. Receivers must be registered in onCreate before any request is sent, and
 * onDestroy unregisters them before a final save.
 */
package com.mivorio.dev453956.app918959;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl {

  /**
   * Set in onCreate. Every request reply and every outgoing event goes through this app-local
   * broadcaster, so it must exist before any receiver is registered or any broadcast is sent.
   */
  LocalBroadcastManager localBroadcastManager;
  /**
   * URIs handed to the downloader whose final reply has not yet been handled. It is created lazily
   * by addPending and reset to null whenever it empties, so isPending checks for null before
   * reading it.
   */
  private Set<String> pendingDownloads;
  /**
   * Set only by a SAVED reply from the saver, to the time that save started, not the time it
   * finished.
   */
  private long lastSaveTime;
  /**
   * Stamped in startSave just before the saver is started. A matching SAVED reply copies it into
   * lastSaveTime.
   */
  private long saveStartTime;
  /**
   * Stamped by statusListener on every status change and by successful loads. Compared with
   * lastSaveTime to decide whether a save is needed.
   */
  private long lastChangeTime;
  /**
   * Name of the cache file the current map belongs to. Empty means the map is not yet tied to a
   * file, and openCache then merges instead of saving.
   */
  private String currentFilename = "";
  /**
   * Filename of the save in flight, or empty. startSave refuses a second save of the same name
   * until a saver reply clears it.
   */
  private String savingFilename;
  /**
   * Filename of the load in flight, or empty. loadFile refuses to start the same load twice until
   * a loader reply clears it.
   */
  private String loadingFilename;
  /**
   * Cleared whenever the named file is loaded. Saver replies load it first if it is non-empty.
   */
  private String pendingFilename = "";
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * When non-null, receives every status change right after the STATUS_CHANGE broadcast is sent.
   */
  private AudioCacheControl.StatusListener externalListener;

  /**
   * Number of downloads started under the foreground notification that have not yet finished. When
   * a decrement brings it to zero or below, it is clamped to 0, the map is saved if changed, and
   * the service leaves the foreground.
   */
  private int foregroundCount;
  /**
   * Static, so maps outlive any one service instance and are shared by all of them. Created lazily
   * as a ConcurrentHashMap by registerCache.
   */
  private static Map<String, AudioCacheMap> cacheRegistry;

  /**
   * The four receivers below are created and registered once in onCreate and unregistered and
   * nulled in onDestroy.
   */
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;

  /**
   * Given to every map this service creates or adopts. It turns the map's delete result into a
   * DELETED or an error broadcast. getString is only reached when a delete fails, long after the
   * service context is ready.
   */
  private AudioCacheMap.DeleteListener deleteListener = (uri, path, success) -> {
    if (success) {
      broadcastDeleted(uri, path);
    } else {
      broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
    }
  };

  /**
   * Built when the instance is constructed, before onCreate, so accessor calls never see null
   * until onDestroy. The statusListener is only attached later, in onCreate.
   */
  private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

  /**
   * Size handed to every new AudioCacheMap this class creates.
   */
  static int getDefaultCacheSize() {
    return 1024;
  }


  /**
   * Attached to the current map. Stamping lastChangeTime here is what makes hasChangedSinceSave
   * report unsaved work after any status change. The status travels as the enum name string.
   */
  private AudioCacheControl.StatusListener statusListener = (uri, status) -> {
    lastChangeTime = System.currentTimeMillis();
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev453956.app918959.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev453956.app918959.extra.STATUS", status.name());
    intent.putExtra("com.mivorio.dev453956.app918959.extra.FILE", uri);
    localBroadcastManager.sendBroadcast(intent);
    if (externalListener != null) {
      externalListener.onStatusChanged(uri, status);
    }
  };

  @Override
  public IBinder onBind(Intent intent) {
    // Every bind gets a new ServiceBinder built on this instance, so binders share the same
    // service state.
    return new ServiceBinder<>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Must come first: the receiver registrations below and every broadcast method use it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Notification channels exist only from API 26 on. The channel id "audio_cache" must match the
    // one used in getNotificationBuilder, and low importance with no lights, vibration or badge
    // keeps download progress quiet.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      CharSequence name = getString(R.string.audio_manager_notification_channel);
      int importance = NotificationManager.IMPORTANCE_LOW;
      NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    // Replaces the map if it is missing or the shared EMPTY instance, then attaches
    // statusListener, which the field initializer does not do.
    if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
      currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    }
    currentCache.statusListener = statusListener;

    // The null checks keep a receiver from being registered twice. The downloader receiver listens
    // for all five downloader reply actions.
    if (downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app918959.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev453956.app918959.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.mivorio.dev453956.app918959.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.mivorio.dev453956.app918959.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev453956.app918959.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        localBroadcastManager.registerReceiver(downloaderReceiver, filter);
      }
    }

    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app918959.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.mivorio.dev453956.app918959.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev453956.app918959.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        localBroadcastManager.registerReceiver(saverReceiver, filter);
        // Starts with no save in flight, so the first startSave for any filename is allowed.
        savingFilename = "";
      }
    }

    if (loaderReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.mivorio.dev453956.app918959.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.mivorio.dev453956.app918959.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.mivorio.dev453956.app918959.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev453956.app918959.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        localBroadcastManager.registerReceiver(loaderReceiver, filter);
        // Starts with no load in flight, so the first loadFile for any filename is allowed.
        loadingFilename = "";
      }
    }

    if (updaterReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.mivorio.dev453956.app918959.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.mivorio.dev453956.app918959.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev453956.app918959.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        localBroadcastManager.registerReceiver(updaterReceiver, filter);
      }
    }
  }

  @Override
  public void onDestroy() {
    // Receivers are removed first so that no reply is handled against a half-torn-down instance.
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }
    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }
    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // Runs after the saver receiver is gone, so this instance never sees the reply to this final
    // save.
    saveIfChanged();
    // The map may live on in the static registry. Detaching the listeners stops it from calling
    // back into a destroyed service.
    if (currentCache != null) {
      currentCache.statusListener = null;
      currentCache.deleteListener = null;
    }
    currentCache = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes the system call onRebind, rather than onBind, when a client binds again
    // to this still-running instance.
    return true;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    if (action.equals("com.mivorio.dev453956.app918959.AudioCache.action.START")) {
      // Nothing to do; starting the service is enough
    } else if (action.equals("com.mivorio.dev453956.app918959.AudioCache.action.SAVE_CACHE")) {
      // An empty or missing FILENAME falls back to the current file. If both are empty, startSave
      // receives an empty name and does nothing.
      String filename = intent.getStringExtra("com.mivorio.dev453956.app918959.extra.FILENAME");
      if ((filename == null || filename.length() == 0)
          && currentFilename != null
          && currentFilename.length() > 0) {
        filename = currentFilename;
      }
      boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev453956.app918959.extra.ONLY_IF_CHANGED", false);
      // Without ONLY_IF_CHANGED the save is unconditional. With it, the save runs only if a status
      // change has happened since the start of the last confirmed save.
      if (onlyIfChanged == false || hasChangedSinceSave()) {
        save(filename);
      }
    } else if (action.equals("com.mivorio.dev453956.app918959.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.mivorio.dev453956.app918959.extra.FILENAME");
      if ((filename == null || filename.length() == 0)
          && currentFilename != null
          && currentFilename.length() > 0) {
        filename = currentFilename;
      }
      // loadFile ignores empty names and a file that is already loading.
      loadFile(filename);
    } else if (action.equals("com.mivorio.dev453956.app918959.AudioCache.action.SET_ITEM")) {
    } else if (action.equals("com.mivorio.dev453956.app918959.AudioCache.action.DOWNLOAD")) {
      // AUTOPLAY_INTENT, when present, is carried through the downloader and sent once the
      // download completes.
      String uri = intent.getStringExtra("com.mivorio.dev453956.app918959.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.mivorio.dev453956.app918959.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.mivorio.dev453956.app918959.extra.AUTOPLAY", false);
      PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev453956.app918959.extra.AUTOPLAY_INTENT");
      downloadWithAutoplay(uri, overwrite, autoplay, autoplayIntent);
    } else if (action.equals("com.mivorio.dev453956.app918959.AudioCache.action.DELETE")) {
      String uri = intent.getStringExtra("com.mivorio.dev453956.app918959.extra.FROM_URI");
      deleteCache(uri);
    }
    // After a kill the system does not recreate the service just to redeliver a null intent.
    return Service.START_NOT_STICKY;
  }

  /**
   * Cancels only URIs whose status is QUEUED or DOWNLOADING. The downloader's CANCELLED reply is
   * handled in FileDownloaderReceiver, which updates the status and releases the foreground slot.
   */
  public final void cancelDownload(String uri) {
    if (currentCache != null && uri != null && uri.length() > 0) {
      CacheItem.Status previousStatus = currentCache.getStatus(uri);
      if (previousStatus == CacheItem.Status.QUEUED || previousStatus == CacheItem.Status.DOWNLOADING) {
        Intent downloaderIntent =
            new Intent("com.mivorio.dev453956.app918959.FileDownloader.action.CANCEL",
                null,
                getApplicationContext(),
                FileDownloader.class);
        downloaderIntent.putExtra("com.mivorio.dev453956.app918959.extra.FROM_URI", uri);
        long now = System.currentTimeMillis();
        downloaderIntent.putExtra("com.mivorio.dev453956.app918959.extra.TIMESTAMP", now);
        downloaderIntent.putExtra("com.mivorio.dev453956.app918959.extra.AUDIO_CACHE_FILENAME", currentFilename);
        startService(downloaderIntent);
      }
    }
  }

  /**
   * Plain download with no autoplay and no PendingIntent.
   */
  public final boolean download(String uri, boolean overwrite) {
    return downloadWithAutoplay(uri, overwrite, false, null);
  }

  /**
   * Returns true if the URI is already pending, already downloaded with its file on disk, or a
   * download has been started. Returns false for a null or empty URI, no current map, or storage
   * not ready. For example, with overwrite false and a downloaded URI whose file exists, the
   * status becomes READY, ALREADY_IN_CACHE is broadcast, and no downloader starts. If that file
   * has vanished, the code falls through and downloads again.
   */
  public final boolean downloadWithAutoplay(
      String uri,
      boolean overwrite,
      boolean autoplay,
      PendingIntent pendingIntent) {
    // Checked first so that repeated requests for the same URI start one downloader. isPending
    // tolerates a null URI.
    if (isPending(uri)) {
      return true;
    }
    if (currentCache != null && uri != null && uri.length() > 0) {
      if (overwrite == false && currentCache.isDownloaded(uri)) {
        String path = currentCache.getFilePath(uri);
        File file = new File(path);
        if (file.exists()) {
          currentCache.setStatus(uri, CacheItem.Status.READY);
          broadcastAlreadyInCache(uri, path);
          return true;
        }
      }
    } else {
      return false;
    }
    if (StorageUtils.isStorageReady()) {
      // Goes foreground before starting the downloader, and increments foregroundCount. Each final
      // downloader or updater reply for this URI decrements the count again.
      showForegroundNotification(getNotificationBuilder()
          .setContentText("")
          .build());
      // The status is set to QUEUED and the temp path is recorded before the downloader starts, so
      // replies and cancelDownload find the entry.
      currentCache.setStatus(uri, CacheItem.Status.QUEUED);
      File outputDir = new File(currentCache.getDirectory());
      outputDir.mkdirs();
      String tempPath = currentCache.createTempPath(uri);
      currentCache.setTempPath(uri, tempPath);
      Intent downloaderIntent =
          new Intent(this,
              FileDownloader.class);
      downloaderIntent.putExtra("com.mivorio.dev453956.app918959.extra.FROM_URI", uri);
      String toPath = currentCache.getFilePath(uri);
      downloaderIntent.putExtra("com.mivorio.dev453956.app918959.extra.TO_PATH", toPath);
      // Asks for audio and lists text/html as unacceptable, so an HTML response is not treated as
      // the audio file.
      downloaderIntent.putExtra("com.mivorio.dev453956.app918959.extra.ACCEPT_HEADER", "audio/*");
      downloaderIntent.putExtra("com.mivorio.dev453956.app918959.extra.AUTOPLAY", autoplay);
      // The downloader echoes this filename in its replies. FileDownloaderReceiver compares it
      // with currentFilename to tell whether a reply belongs to the open cache file.
      downloaderIntent.putExtra("com.mivorio.dev453956.app918959.extra.AUDIO_CACHE_FILENAME", currentFilename);
      long now = System.currentTimeMillis();
      downloaderIntent.putExtra("com.mivorio.dev453956.app918959.extra.TIMESTAMP", now);
      if (pendingIntent != null) {
        downloaderIntent.putExtra("com.mivorio.dev453956.app918959.extra.AUTOPLAY_INTENT", pendingIntent);
      }
      downloaderIntent.putExtra("com.mivorio.dev453956.app918959.extra.OVERWRITE", overwrite);
      ArrayList<String> unacceptable = new ArrayList<>();
      unacceptable.add("text/html");
      downloaderIntent.putStringArrayListExtra(
          "com.mivorio.dev453956.app918959.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
      startService(downloaderIntent);
      // Added after startService. A DOWNLOADING reply adds the URI again, which the set absorbs.
      addPending(uri);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Asks the loader to load another cache file with MERGE_AND_DELETE, whose LOADED reply merges
   * the current map into it and deletes the file. It is skipped for the current file and for any
   * name flagged "notfound_" in this service's preferences by markNotFound.
   */
  public final void mergeAndDelete(String filename) {
    if (filename.length() > 0) {
      boolean notFound = false;
      if (filename.length() > 0) {
        SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
          String key = "notfound_" + filename;
          notFound = prefs.getBoolean(key, false);
        }
      }
      if (notFound == false && filename.equals(currentFilename) == false) {
        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.mivorio.dev453956.app918959.extra.FILENAME", filename);
        loadIntent.putExtra("com.mivorio.dev453956.app918959.extra.MERGE_AND_DELETE", true);
        startService(loadIntent);
      }
    }
  }

  /**
   * The same filename does nothing. A named current map is registered and saved before switching
   * without a merge. An unnamed current map switches with merge set. setCurrentFile merges only
   * when a map is already registered under the new filename. With no current map at all, the
   * switch happens directly.
   */
  public final void openCache(String filename) {
    if (filename.length() > 0) {
      if (currentCache != null) {
        if (filename.equals(currentFilename)) {
          return;
        }
        if (currentFilename != null && currentFilename.length() > 0) {
          /*
           * If we already have an open cache, register it, and save it out
           */
          registerCache(currentFilename, currentCache);
          save(currentFilename);
        } else {
          /*
           * The current cache has no filename, so switch to filename and merge in our current map
           */
          setCurrentFile(filename, true);
          return;
        }
      }
      setCurrentFile(filename, false);
    }
  }

  /**
   * This and the getters and setters below forward to the current map. After onDestroy nulls it,
   * they return empty, -1, NONE or false, or do nothing.
   */
  public final CacheItem getCacheItem(String uri) {
    return currentCache != null ? currentCache.getCacheItem(uri) : CacheItem.empty();
  }

  @Override
  public final int getProgress(String uri) {
    return currentCache != null ? currentCache.getProgress(uri) : -1;
  }

  /**
   * Returns false when there is no map, the URI is empty, storage is not ready, or the URI is not
   * downloaded. Otherwise it returns true, even when the recorded path is empty and nothing is
   * done. An existing file is deleted in the background and the status is updated in the callback.
   * A missing file is treated as already deleted.
   */
  public final boolean deleteCache(String uri) {
    if (currentCache != null && uri != null && uri.length() > 0 && StorageUtils.isStorageReady()
        && currentCache.isDownloaded(uri)) {
      String path = currentCache.getFilePath(uri);
      if (path != null && path.length() > 0) {
        File file = new File(path);
        if (file.exists()) {
          // The callback updates the map that held the uri when the delete started, even if the
          // service has switched maps or been destroyed by then.
          AudioCacheMap cache = currentCache;
          FileDeleteTask task = new FileDeleteTask(success -> {
            if (success) {
              cache.setPinned(uri, false);
              cache.setStatus(uri, CacheItem.Status.READY);
              broadcastDeleted(uri, path);
            } else {
              broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
            }
          });
          task.execute(path);
        } else {
          currentCache.setPinned(uri, false);
          currentCache.setStatus(uri, CacheItem.Status.READY);
        }
      }
    } else {
      return false;
    }
    return true;
  }

  public final void updateProgress(String uri, int progress, CacheItem.Status status) {
    if (currentCache != null) {
      currentCache.updateProgress(uri, progress, status);
    }
  }

  /**
   * Saves under filename whatever map is current at the time of the call.
   */
  private void save(String filename) {
    startSave(filename, currentCache);
  }

  @Override
  public final CacheItem.Status getStatus(String uri) {
    return currentCache != null ? currentCache.getStatus(uri) : CacheItem.Status.NONE;
  }

  public final void setPinned(String uri, boolean pinned) {
    if (currentCache != null) {
      currentCache.setPinned(uri, pinned);
    }
  }

  public final void setStatus(String uri, CacheItem.Status status) {
    if (currentCache != null) {
      currentCache.setStatus(uri, status);
    }
  }

  public final void setProgress(String uri, int progress) {
    if (currentCache != null) {
      currentCache.setProgress(uri, progress);
    }
  }

  public final void setDownloaded(String uri, boolean downloaded) {
    if (currentCache != null) {
      currentCache.setDownloaded(uri, downloaded);
    }
  }

  public final String getCachePath(String fileName) {
    return currentCache != null ? currentCache.getCachePath(fileName) : "";
  }

  public final boolean isInCache(String uri) {
    return currentCache != null ? currentCache.isInCache(uri) : false;
  }

  public final boolean isDownloaded(String uri) {
    return currentCache != null ? currentCache.isDownloaded(uri) : false;
  }

  public final String getFilePath(String uri) {
    return currentCache != null ? currentCache.getFilePath(uri) : "";
  }

  public final String getCacheDirectory() {
    return currentCache != null ? currentCache.getDirectory() : "";
  }

  public final String getCachedName(String uri) {
    return currentCache != null ? currentCache.getCachedName(uri) : "";
  }

  /**
   * Both stamps are wall-clock milliseconds. lastChangeTime is set by every status change,
   * lastSaveTime only when a SAVED reply arrives, to the time that save started. A change at 1200
   * during a save started at 1000 therefore still counts as unsaved. Equal stamps count as
   * unchanged.
   */
  private boolean hasChangedSinceSave() {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * False for a null URI or when nothing is pending.
   */
  final boolean isPending(String uri) {
    return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
  }

  /**
   * loadingFilename is set before the loader starts. It is cleared by the loader's LOADED reply
   * for the current file, and by CANCELLED, FILE_NOT_FOUND or ERROR for that load.
   */
  final void loadFile(String filename) {
    if (filename != null && filename.length() > 0 && filename.equals(loadingFilename) == false) {
      Intent loadIntent = new Intent(this, AudioCacheLoader.class);
      loadIntent.putExtra("com.mivorio.dev453956.app918959.extra.FILENAME", filename);
      loadingFilename = filename;
      startService(loadIntent);
      if (filename.equals(pendingFilename)) {
        pendingFilename = "";
      }
    }
  }

  /**
   * Switch to the cache registered for filename, creating and loading one if none is registered.
   * If merge is set, the current map is merged into the registered one.
   */
  private void setCurrentFile(String filename, boolean merge) {
    // changing cache
    AudioCacheMap newCache = getCache(filename);
    // Nothing is registered under filename, so a new map is registered first and the loader is
    // started. When LOADED arrives, getCache will find a map for that name.
    if (newCache == null) {
      currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
      currentCache.statusListener = statusListener;
      registerCache(filename, currentCache);
      // try to load it from disk
      loadFile(filename);
    } else {
      // An adopted map may have had its listeners cleared by an earlier instance's onDestroy, so
      // both listeners are reattached.
      newCache.deleteListener = deleteListener;
      newCache.statusListener = statusListener;
      // Merge is skipped when the registered map already is the current one, so a map is never
      // merged into itself.
      if (merge && currentCache != null && newCache != currentCache) {
        newCache.mergeFrom(currentCache);
      }
      currentCache = newCache;
    }
    // Set only after currentCache is switched, so replies compare against the name that matches
    // the map.
    currentFilename = filename;
  }

  /**
   * Built once and reused. PROGRESS replies update its text and progress bar on the same builder,
   * so later notifications carry the last values.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder =
          new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
              .setContentTitle(getString(R.string.status_downloading))
              .setCategory(Notification.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setTicker("")
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Returns null for a null or empty name, or before any map has been registered.
   */
  public static AudioCacheMap getCache(String filename) {
    return filename != null && filename.length() > 0 && cacheRegistry != null
        ? cacheRegistry.get(filename)
        : null;
  }

  /**
   * A null map removes the entry. Names that are null or empty are ignored entirely.
   */
  public static void registerCache(String filename, AudioCacheMap map) {
    if (filename != null && filename.length() > 0) {
      if (cacheRegistry == null) {
        cacheRegistry = new ConcurrentHashMap<>();
      }
      if (cacheRegistry != null) {
        if (map != null) {
          cacheRegistry.put(filename, map);
        } else {
          cacheRegistry.remove(filename);
        }
      }
    }
  }

  /**
   * A set, so adding a URI that is already pending has no effect.
   */
  private void addPending(String uri) {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add(uri);
  }

  /**
   * Every call bumps foregroundCount and posts the same notification id, so several downloads
   * share one notification.
   */
  private void showForegroundNotification(Notification notification) {
    ++foregroundCount;
    startForeground(R.id.audio_download_notification, notification);
  }

  final void broadcastDownloaded(String uri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev453956.app918959.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev453956.app918959.extra.FROM_URI", uri);
    intent.putExtra("com.mivorio.dev453956.app918959.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Error with an empty FILE extra and no message, used when the failing side gave no details.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev453956.app918959.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev453956.app918959.extra.FILE", "");
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastErrorFor(String uri, String errorMessage) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev453956.app918959.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev453956.app918959.extra.ERROR_MESSAGE", errorMessage);
    intent.putExtra("com.mivorio.dev453956.app918959.extra.FILE", uri);
    localBroadcastManager.sendBroadcast(intent);
  }

  private void broadcastAlreadyInCache(String uri, String filePath) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev453956.app918959.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev453956.app918959.extra.FROM_URI", uri);
    intent.putExtra("com.mivorio.dev453956.app918959.extra.TO_PATH", filePath);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastDeleted(String uri, String filePath) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev453956.app918959.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev453956.app918959.extra.FROM_URI", uri);
    intent.putExtra("com.mivorio.dev453956.app918959.extra.TO_PATH", filePath);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastCancelled(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev453956.app918959.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev453956.app918959.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev453956.app918959.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev453956.app918959.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Saves under the current filename only if something changed since the start of the last
   * confirmed save.
   */
  private void saveIfChanged() {
    if (hasChangedSinceSave()) {
      startSave(currentFilename, currentCache);
    }
  }

  /**
   * Skips null or empty names, a null map, and a file whose save is still in flight. The map is
   * registered under the name before the saver starts. On Android O and later,
   * startForegroundService requires the started service to call startForeground promptly.
   */
  private void startSave(String filename, AudioCacheMap map) {
    if (filename != null && filename.length() > 0 && map != null && filename.equals(savingFilename)
        == false) {
      Intent saverIntent = new Intent(this, AudioCacheSaver.class);
      registerCache(filename, map);
      saverIntent.putExtra("com.mivorio.dev453956.app918959.extra.FILENAME", filename);
      savingFilename = filename;
      saveStartTime = System.currentTimeMillis();
      ContextCompat.startForegroundService(this, saverIntent);
    }
  }

  /**
   * Sets a persistent "notfound_" flag that makes mergeAndDelete skip this file. Nothing in this
   * class clears it.
   */
  private static void markNotFound(Context context, String filename) {
    if (filename != null && filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          String key = "notfound_" + filename;
          editor.putBoolean(key, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * The started path sends SAVE_CACHE with ONLY_IF_CHANGED and no filename, so onStartCommand
   * falls back to that instance's currentFilename.
   */
  static void requestCacheSave(Context context, AudioCacheService service) {
    /*
     * If we have the service, call saveIfChanged, otherwise, create an intent to start
     * the service to see if we need to save it.
     */
    if (service != null) {
      service.saveIfChanged();
    } else {
      Intent saveIntent = new Intent("com.mivorio.dev453956.app918959.AudioCache.action.SAVE_CACHE",
          null,
          context.getApplicationContext(),
          AudioCacheService.class);
      saveIntent.putExtra("com.mivorio.dev453956.app918959.extra.ONLY_IF_CHANGED", true);
      context.startService(saveIntent);
    }
  }

  /**
   * A reply is handled when its echoed cache filename equals currentFilename at the moment of
   * receipt, or when its URI is in the current map.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String requestedFilename =
          intent.getStringExtra("com.mivorio.dev453956.app918959.extra.AUDIO_CACHE_FILENAME");
      String presentFilename = currentFilename;
      boolean isCurrent = requestedFilename != null && requestedFilename.equals(presentFilename);
      // DOWNLOADING marks the URI as pending again, so the final reply will release its foreground
      // slot, even for a download started by an earlier instance.
      if ("com.mivorio.dev453956.app918959.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev453956.app918959.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          if (isCurrent || currentCache.isInCache(uri)) {
            String toPath = intent.getStringExtra("com.mivorio.dev453956.app918959.extra.TO_PATH");
            currentCache.setStatus(uri, CacheItem.Status.DOWNLOADING);
            addPending(uri);
            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction("com.mivorio.dev453956.app918959.AudioCache.broadcast.DOWNLOADING");
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            downloadingIntent.putExtra("com.mivorio.dev453956.app918959.extra.FROM_URI", uri);
            downloadingIntent.putExtra("com.mivorio.dev453956.app918959.extra.TO_PATH", toPath);
            localBroadcastManager.sendBroadcast(downloadingIntent);
          }
        }
      }
      // DOWNLOADED pins the entry and sets it to DOWNLOADED. A cancelled autoplay PendingIntent is
      // ignored, so the rest of the handling still runs.
      if ("com.mivorio.dev453956.app918959.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev453956.app918959.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          if (isCurrent || currentCache.isInCache(uri)) {
            String toPath = intent.getStringExtra("com.mivorio.dev453956.app918959.extra.TO_PATH");
            currentCache.setPinned(uri, true);
            currentCache.setStatus(uri, CacheItem.Status.DOWNLOADED);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev453956.app918959.extra.AUTOPLAY", false);
            if (autoplay) {
              PendingIntent pendingIntent =
                  intent.getParcelableExtra("com.mivorio.dev453956.app918959.extra.AUTOPLAY_INTENT");
              if (pendingIntent != null) {
                try {
                  pendingIntent.send();
                } catch (PendingIntent.CanceledException e) {
                }
              }
            }
            // Computed before the URI is removed from pendingDownloads, since the removal would
            // make isPending false. For example, with two downloads running, a count of 2 drops to
            // 1 and the service stays in the foreground. The next reply drops it to 0, saves if
            // changed, and removes the notification.
            boolean releaseForeground = isCurrent || isPending(uri);
            if (pendingDownloads != null) {
              pendingDownloads.remove(uri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded(uri, toPath);
            if (releaseForeground) {
              --foregroundCount;
              if (foregroundCount <= 0) {
                foregroundCount = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
          // Runs for any reply tagged with another cache file, even when the URI is also in the
          // current map. AudioCacheUpdater records the download in that file, and its SAVED reply
          // is handled by AudioCacheUpdaterReceiver.
          if (isCurrent == false) {
            /*
             * The download belongs to a cache file that is not the current one,
             * so let the updater record it in that file
             */
            String filename = intent.getStringExtra("com.mivorio.dev453956.app918959.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.mivorio.dev453956.app918959.extra.FROM_URI");
            String path = intent.getStringExtra("com.mivorio.dev453956.app918959.extra.TO_PATH");
            if (filename != null
                && filename.length() > 0
                && key != null
                && key.length() > 0
                && path != null
                && path.length() > 0) {
              Intent updateIntent =
                  new Intent("com.mivorio.dev453956.app918959.AudioCacheUpdater.action.SET_DOWNLOADED",
                      null,
                      getApplicationContext(),
                      AudioCacheUpdater.class);
              if (intent != null) {
                // All of the downloader's extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                // copied forward, and the updater receiver reads them back from its reply.
                updateIntent.putExtras(intent.getExtras());
              }
              updateIntent.putExtra("com.mivorio.dev453956.app918959.extra.AUDIO_CACHE_FILENAME", filename);
              updateIntent.putExtra("com.mivorio.dev453956.app918959.extra.KEY", key);
              updateIntent.putExtra("com.mivorio.dev453956.app918959.extra.PATH", path);
              ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
            }
          }
        }
      }
      if ("com.mivorio.dev453956.app918959.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev453956.app918959.extra.FROM_URI");
        if (uri != null && uri.length() > 0
            && (isCurrent || currentCache.isInCache(uri))) {
          long completedBytes = intent.getLongExtra("com.mivorio.dev453956.app918959.extra.PROGRESS_BYTES", 0);
          long totalBytes = intent.getLongExtra("com.mivorio.dev453956.app918959.extra.TOTAL_BYTES", 0);
          String toPath = intent.getStringExtra("com.mivorio.dev453956.app918959.extra.TO_PATH");
          // Only the last path segment is shown. For example, "/a/b/song.mp3" becomes "song.mp3".
          // A backslash is used as the separator only when no slash is present.
          if (toPath != null) {
            String filename = toPath;
            int i = filename.lastIndexOf('/');
            if (i < 0) {
              i = filename.lastIndexOf('\\');
            }
            if (i >= 0) {
              filename = filename.substring(i + 1);
            }
            toPath = filename;
          }
          toPath = toPath != null ? toPath : "";
          // The byte counts are cast to int for the progress bar, so sizes above Integer.MAX_VALUE
          // wrap when cast.
          Notification notification = getNotificationBuilder()
              .setContentText(toPath)
              .setProgress((int) totalBytes, (int) completedBytes, false)
              .build();
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      }
      // CANCELLED sets the status. Only a current-file or pending download gives back its
      // foreground slot.
      if ("com.mivorio.dev453956.app918959.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev453956.app918959.extra.FROM_URI");
        if (uri != null && uri.length() > 0
            && (isCurrent || currentCache.isInCache(uri))) {
          currentCache.setStatus(uri, CacheItem.Status.CANCELLED);
          boolean releaseForeground = isCurrent || isPending(uri);
          if (releaseForeground) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(uri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            --foregroundCount;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
      // Returns early for an empty URI, or for one that belongs neither to the current file nor to
      // the current map.
      if ("com.mivorio.dev453956.app918959.FileDownloader.broadcast.ERROR".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev453956.app918959.extra.FROM_URI");
        if (uri == null || uri.length() <= 0 || (isCurrent == false && currentCache.isInCache(
            uri) == false)) {
          return;
        }
        if (uri != null && uri.length() > 0) {
          currentCache.setStatus(uri, CacheItem.Status.ERROR);
          String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app918959.extra.ERROR_MESSAGE");
          // The downloader's message is forwarded with the URI when it sent one. Otherwise a bare
          // error is broadcast.
          if (errorMessage != null && errorMessage.length() > 0) {
            broadcastErrorFor(uri, errorMessage);
          } else {
            broadcastError();
          }
          boolean releaseForeground = isCurrent || isPending(uri);
          if (releaseForeground) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(uri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            --foregroundCount;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Every branch clears savingFilename only for the save this instance started, which lets the
   * next startSave of that name run.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev453956.app918959.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev453956.app918959.extra.FILENAME");
        // Only the reply for the save this instance started counts. lastSaveTime takes the time
        // the save began, so changes made while it ran are saved by the next one.
        if (filename != null && filename.equals(savingFilename)) {
          lastSaveTime = saveStartTime;
          Intent savedIntent = new Intent();
          savedIntent.setAction("com.mivorio.dev453956.app918959.AudioCache.broadcast.SAVED");
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra("com.mivorio.dev453956.app918959.extra.FILENAME", filename);
          localBroadcastManager.sendBroadcast(savedIntent);
          savingFilename = "";
          // Load any cache file that was waiting for the save to finish
          if (pendingFilename != null && pendingFilename.length() > 0) {
            loadFile(pendingFilename);
            pendingFilename = "";
          }
        }
      }
      // CANCELLED and ERROR leave lastSaveTime unchanged, so the next saveIfChanged tries again.
      if ("com.mivorio.dev453956.app918959.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev453956.app918959.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          broadcastCancelled(filename);
          savingFilename = "";
          // Load any cache file that was waiting for the save to finish
          if (pendingFilename != null && pendingFilename.length() > 0) {
            loadFile(pendingFilename);
            pendingFilename = "";
          }
        }
      }
      if ("com.mivorio.dev453956.app918959.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev453956.app918959.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          broadcastError();
          savingFilename = "";
          // Load any cache file that was waiting for the save to finish
          if (pendingFilename != null && pendingFilename.length() > 0) {
            loadFile(pendingFilename);
            pendingFilename = "";
          }
        }
      }
    }

  }

  /**
   * Handles plain loads of the current file and MERGE_AND_DELETE loads of other files.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev453956.app918959.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        boolean broadcastLoaded = false;
        String filename = intent.getStringExtra("com.mivorio.dev453956.app918959.extra.FILENAME");
        if (filename != null && filename.length() > 0) {
          boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev453956.app918959.extra.MERGE_AND_DELETE",
              false);
          if (mergeAndDelete) {
            if (filename.equals(currentFilename) == false) {
              // Works only if a map is registered under the loaded filename. That map absorbs the
              // current one and becomes current under currentFilename. The old file is deleted in
              // the background with its result ignored, flagged not-found, and dropped from the
              // registry. When currentFilename is empty, registerCache ignores it.
              AudioCacheMap other = AudioCacheService.getCache(filename);
              if (other != null) {
                // Merge the current map into the loaded one and keep it under the current filename
                other.deleteListener = deleteListener;
                other.statusListener = statusListener;
                if (other != currentCache && currentCache != null) {
                  other.mergeFrom(currentCache);
                }
                currentCache = other;
                registerCache(currentFilename, currentCache);
                File file = getFileStreamPath(filename);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                  FileDeleteTask task = new FileDeleteTask(success -> {
                  });
                  task.execute(path);
                }
                markNotFound(AudioCacheService.this, filename);
                if (filename.length() > 0 && cacheRegistry != null) {
                  cacheRegistry.remove(filename);
                }
                broadcastLoaded = true;
              }
            }
            if (broadcastLoaded) {
              // The merged map has not been saved under the current name yet, so it is marked as
              // changed.
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          } else {
            // Replies for a file that is no longer current are dropped.
            if (filename.equals(currentFilename)) {
              // With merge set, the registered map for filename is adopted, and the in-memory map
              // is merged into it when the two differ.
              setCurrentFile(filename, true);
              if (filename.equals(pendingFilename)) {
                pendingFilename = "";
              }
              // Marks the loaded state as unsaved, so the next saveIfChanged writes it out.
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
              loadingFilename = "";
            }
          }
        }
      }
      if ("com.mivorio.dev453956.app918959.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev453956.app918959.extra.FILENAME");
        if (filename != null && filename.equals(loadingFilename)) {
          broadcastCancelled(filename);
          loadingFilename = "";
        }
      }
      if ("com.mivorio.dev453956.app918959.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev453956.app918959.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev453956.app918959.extra.MERGE_AND_DELETE",
            false);
        // A missing merge source is flagged so that mergeAndDelete stops asking for it. A missing
        // plain load is reported only if it is the load in flight.
        if (mergeAndDelete) {
          markNotFound(AudioCacheService.this, filename);
        } else {
          if (filename != null && filename.equals(loadingFilename)) {
            broadcastError();
            loadingFilename = "";
          }
        }
      }
      if ("com.mivorio.dev453956.app918959.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev453956.app918959.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev453956.app918959.extra.MERGE_AND_DELETE",
            false);
        // Failed merge loads are not reported. A failed plain load is reported only if it is the
        // load in flight.
        if (mergeAndDelete == false) {
          if (filename != null && filename.equals(loadingFilename)) {
            broadcastError();
            loadingFilename = "";
          }
        }
      }
    }
  }

  /**
   * Replies from AudioCacheUpdater for downloads recorded in a cache file other than the current
   * one.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev453956.app918959.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("com.mivorio.dev453956.app918959.extra.KEY");
        if (key == null || key.length() <= 0) {
          return;
        }
        String path = intent.getStringExtra("com.mivorio.dev453956.app918959.extra.PATH");
        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev453956.app918959.extra.AUTOPLAY", false);
        // The autoplay extras arrive as copied from the downloader's DOWNLOADED reply.
        if (autoplay) {
          PendingIntent pendingIntent =
              intent.getParcelableExtra("com.mivorio.dev453956.app918959.extra.AUTOPLAY_INTENT");
          if (pendingIntent != null) {
            try {
              pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
            }
          }
        }
        // A pending key releases its foreground slot. DOWNLOADED is broadcast either way.
        if (isPending(key)) {
          pendingDownloads.remove(key);
          if (pendingDownloads.isEmpty()) {
            pendingDownloads = null;
          }
          broadcastDownloaded(key, path);
          --foregroundCount;
          if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
          }
        } else {
          broadcastDownloaded(key, path);
        }
      }
      // CANCELLED and ERROR only release the foreground slot of a pending key. Nothing is
      // broadcast.
      if ("com.mivorio.dev453956.app918959.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.mivorio.dev453956.app918959.extra.KEY");
        if (key == null || key.length() <= 0 || isPending(key) == false) {
          return;
        }
        pendingDownloads.remove(key);
        if (pendingDownloads.isEmpty()) {
          pendingDownloads = null;
        }
        --foregroundCount;
        if (foregroundCount <= 0) {
          foregroundCount = 0;
          saveIfChanged();
          stopForeground(true);
        }
      }
      if ("com.mivorio.dev453956.app918959.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.mivorio.dev453956.app918959.extra.KEY");
        if (key == null || key.length() <= 0 || isPending(key) == false) {
          return;
        }
        pendingDownloads.remove(key);
        if (pendingDownloads.isEmpty()) {
          pendingDownloads = null;
        }
        --foregroundCount;
        if (foregroundCount <= 0) {
          foregroundCount = 0;
          saveIfChanged();
          stopForeground(true);
        }
      }
    }
  }
}
