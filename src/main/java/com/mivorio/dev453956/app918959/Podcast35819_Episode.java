/*
 * Shows one podcast episode from a shared playlist, with play and pause buttons, a seek bar,
 * elapsed and total times, a status line and menus to download, cancel, delete, stream, rewind and
 * share. In onStart the activity binds to AudioService and AudioCacheService and registers three
 * local broadcast receivers; onStop undoes all of it. The two service references stay null until
 * their connections fire, so almost every method checks them first. trackIndex and playlist are
 * the shared state: showTrack fills the screen from them, and the receivers compare broadcast URLs
 * with the shown episode's URI before acting. The playback position is kept per URI in the cache
 * service so it survives restarts.
 */
package com.mivorio.dev453956.app918959;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast35819_Episode extends MivorioActivity {
   /**
    * No code in this class assigns this flag, so it stays true; it gates the download entries in
    * the context menu and the download items in onPrepareOptionsMenu.
    */
   private static boolean downloadEnabled = true;
   /**
    * One helper shared by all instances; isParentReachable asks it whether the parent screen can
    * be reached.
    */
   private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
   /**
    * Position of the parent podcast class in the activity class array, or -1 until onCreate's
    * search finds it.
    */
   int parentIndex = -1;
   /**
    * Index into playlist of the episode on screen; -1 means none. It is saved under "Track" and
    * compared with the playlist's and the service's own indices to decide whether this screen
    * shows the playing track.
    */
   private int trackIndex = -1;
   /**
    * Nothing in the class changes this, so onCreateOptionsMenu always keeps the share item and
    * shows it as an action.
    */
   private boolean showShareOption = true;
   /**
    * Play mode used by the play button and the context "play" entry; onStart overwrites the STREAM
    * default with the preference value.
    */
   private PlayMode playMode = PlayMode.STREAM;
   private TextView statusText;
   private TextView totalTimeText;
   private TextView currentTimeText;
   private ProgressBar downloadProgress;
   /**
    * Created with the activity, so delayed runnables posted to it run on the activity's thread;
    * used to restore the status text a few seconds after a delete.
    */
   private final Handler handler = new Handler();
   private ImageButton playButton;
   private ImageButton pauseButton;
   private View buttonsView;
   private LocalBroadcastManager broadcastManager;
   private AudioServiceReceiver audioReceiver;
   private FileDownloaderReceiver downloaderReceiver;
   private AudioCacheServiceReceiver cacheReceiver;
   private MenuItem gotoTrackItem;
   private MenuItem downloadItem;
   private MenuItem cancelDownloadItem;
   private MenuItem deleteItem;
   /**
    * audioBound becomes true only once the connection delivers a service, while audioBindRequested
    * is set before bindService so onStart does not bind a second time while a connection is
    * pending; onStop resets both.
    */
   private boolean audioBound;
   private boolean audioBindRequested;
   /**
    * Same pair of flags for the cache service connection.
    */
   private boolean cacheBound;
   private boolean cacheBindRequested;
   /**
    * Flipped on each blink tick to alternate the elapsed-time text between visible and invisible.
    */
   private boolean blinkVisible;
   private Playlist playlist;
   private SeekBar seekBar;
   /**
    * Tint for the control icons and header texts; applyToolbarColor replaces this initial value,
    * and keeps it when no toolbar theme resolves.
    */
   private int toolbarColor = -536870913;
   private int swatchColor;
   /**
    * A single listener instance each, so setPlayingControls can swap the same objects onto the
    * buttons container.
    */
   private Podcast35819_Episode.PlayClickListener playClickListener = new Podcast35819_Episode.PlayClickListener();
   private Podcast35819_Episode.PauseClickListener pauseClickListener = new Podcast35819_Episode.PauseClickListener();
   private AudioService audioService;
   private AudioCacheService cacheService;
   /**
    * Connection to the audio service; when it connects, it reconciles this activity's playlist
    * with the one the service holds.
    */
   private ServiceConnection audioConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         // The service comes from the binder's service holder via get(); when that yields null,
         // nothing below runs and audioBound stays false.
         Podcast35819_Episode.this.audioService = (AudioService)((ServiceBinder)binder).service.get();
         if(Podcast35819_Episode.this.audioService != null) {
            Podcast35819_Episode.this.audioBound = true;
            Podcast35819_Episode.this.updateProgressBar();
            // With a playlist of its own, the activity either adopts the service's copy or hands
            // its copy to the service, as the branches below decide.
            if(Podcast35819_Episode.this.playlist != null) {
               Playlist servicePlaylist = Podcast35819_Episode.this.audioService.getPlaylist();
               if(servicePlaylist != null && servicePlaylist.size() != 0) {
                  // Same playlist: take the service's instance so index and player state are read
                  // from the object the service updates.
                  if(Podcast35819_Episode.this.playlist.isSameAs(servicePlaylist)) {
                     Podcast35819_Episode.this.playlist = servicePlaylist;
                  } else if(servicePlaylist.playerState != AudioService.PlayerState.Preparing && servicePlaylist.playerState != AudioService.PlayerState.Playing && servicePlaylist.playerState != AudioService.PlayerState.Paused) {
                     Podcast35819_Episode.this.audioService.setPlaylist(Podcast35819_Episode.this.playlist);
                     Podcast35819_Episode.this.audioService.playerType = 2;
                  }
               } else {
                  // The service has no playlist or an empty one, so this activity's playlist is
                  // handed over with player type 2.
                  Podcast35819_Episode.this.audioService.setPlaylist(Podcast35819_Episode.this.playlist);
                  Podcast35819_Episode.this.audioService.playerType = 2;
               }

               // The options menu's visibilities depend on the service now being bound, so the
               // menu is rebuilt.
               Podcast35819_Episode.this.supportInvalidateOptionsMenu();
               // When the service is paused on the track shown here and the items match, the
               // elapsed time resumes blinking as it would have before the rebind.
               if(Podcast35819_Episode.this.audioService != null && Podcast35819_Episode.this.playlist.getIndex() == Podcast35819_Episode.this.trackIndex && Podcast35819_Episode.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                  AudioItem currentItem = Podcast35819_Episode.this.playlist.getCurrentItem();
                  if(currentItem != null && currentItem.isSameItem(Podcast35819_Episode.this.audioService.getCurrentItem())) {
                     Podcast35819_Episode.this.startBlinking();
                  }
               }

            } else {
               // Without its own playlist, the activity takes the service's playlist only when it
               // is non-empty, the service player type is 2, and this class name equals the
               // playlist's itemClassName or contains its classNameFragment; then it shows the
               // service's current index.
               Playlist servicePlaylist = Podcast35819_Episode.this.audioService.getPlaylist();
               if(servicePlaylist != null && servicePlaylist.size() > 0 && Podcast35819_Episode.this.audioService.playerType == 2) {
                  String className = Podcast35819_Episode.this.getClass().getName();
                  if(className.equals(servicePlaylist.itemClassName) || className.contains(servicePlaylist.classNameFragment)) {
                     Podcast35819_Episode.this.playlist = servicePlaylist;
                     Podcast35819_Episode.this.showTrack(Podcast35819_Episode.this.playlist.getIndex());
                  }
               }

            }
         }
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         // Clearing the reference makes later null checks skip every service call.
         Podcast35819_Episode.this.audioBound = false;
         Podcast35819_Episode.this.audioService = null;
      }
   };
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         // cacheBound is set even when get() yields no service; the null check below then skips
         // the cache setup.
         Podcast35819_Episode.this.cacheService = (AudioCacheService)((ServiceBinder)binder).service.get();
         Podcast35819_Episode.this.cacheBound = true;
         if(Podcast35819_Episode.this.cacheService != null) {
            // Opens the shared cache file and then merges the per-podcast cache file into it;
            // onStart repeats this pair when the service is already bound.
            Podcast35819_Episode.this.cacheService.openCache("audio_cache.dat");
            Podcast35819_Episode.this.cacheService.mergeAndDelete("Podcast35819_cache.dat");
            if(Podcast35819_Episode.this.playlist != null) {
               // Refreshes the shown episode's status once cache data is available, since
               // showTrack may have run before the cache service connected.
               AudioItem item = Podcast35819_Episode.this.playlist.getItem(Podcast35819_Episode.this.trackIndex);
               if(item != null) {
                  Podcast35819_Episode.this.updateCacheStatus(item.uri);
                  boolean isCurrent;
                  if(Podcast35819_Episode.this.audioService != null && Podcast35819_Episode.this.playlist.isSameAs(Podcast35819_Episode.this.audioService.getPlaylist()) && Podcast35819_Episode.this.audioService.trackIndex == Podcast35819_Episode.this.trackIndex) {
                     isCurrent = true;
                  } else {
                     isCurrent = false;
                  }

                  // The saved position is restored only when the audio service is not on this
                  // track; otherwise updateProgressBar already shows the live position and the
                  // saved one would overwrite it.
                  if(!isCurrent) {
                     Podcast35819_Episode.this.restoreCachedProgress(item.uri);
                  }
               }

               // Download, cancel and delete visibility all depend on cache status, which only now
               // can be read.
               Podcast35819_Episode.this.updateDownloadMenuItems();
            }
         }
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         Podcast35819_Episode.this.cacheBound = false;
         Podcast35819_Episode.this.cacheService = null;
      }
   };
   // Toggles the current time display on and off while playback is paused.
   private RepeatingTask blinkTask = new RepeatingTask(new Runnable() {
      @Override
      public final void run() {
         if(Podcast35819_Episode.this.currentTimeText != null) {
            int visibility;
            // blinkVisible starts false, so the first tick hides the text and sets the flag true;
            // the next tick shows it again, and so on.
            if(Podcast35819_Episode.this.blinkVisible) {
               visibility = View.VISIBLE;
            } else {
               visibility = View.INVISIBLE;
            }

            Podcast35819_Episode.this.currentTimeText.setVisibility(visibility);
            Podcast35819_Episode.this.blinkVisible = !Podcast35819_Episode.this.blinkVisible;
         }

      }
   });

   /**
    * Finds the seek bar once and keeps it; onStop sets the field to null so the next lookup after
    * a restart finds the view again.
    */
   private SeekBar getSeekBar() {
      if(this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }

      return this.seekBar;
   }

   /**
    * A swatch of -1 leaves the control and header backgrounds alone; textColor goes to
    * applyToolbarColor, where -1 means take the color from the theme.
    */
   @Override
   protected void onToolbarSwatchReady(int swatch, int textColor) {
      if(swatch != -1) {
         this.swatchColor = swatch;
         LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
         if(controls != null) {
            controls.setBackgroundColor(this.swatchColor);
         }

         LinearLayout header = (LinearLayout)this.findViewById(R.id.episode_header);
         if(header != null) {
            header.setBackgroundColor(this.swatchColor);
         }
      }

      this.applyToolbarColor(textColor);
   }

   /**
    * Returns the cache service's status for the URL, but NONE, which is also what a missing
    * service gives, is replaced by fallback; with no service and fallback PLAYING the result is
    * PLAYING.
    */
   private CacheItem.Status resolveCacheState(String url, CacheItem.Status fallback) {
      CacheItem.Status status;
      if(this.cacheService != null) {
         status = this.cacheService.getStatus(url);
      } else {
         status = CacheItem.Status.NONE;
      }

      if(status == CacheItem.Status.NONE) {
         status = fallback;
      }

      return status;
   }

   /**
    * With -1 the color is read from the toolbar_theme attribute; if that attribute resolves to 0,
    * toolbarColor keeps its previous value. SRC_IN below tints only the icon pixels of play and
    * pause, and five text views take the same color.
    */
   private void applyToolbarColor(int color) {
      if(color == -1) {
         int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
         if(theme != 0) {
            color = ThemeUtils.resolveColorRes(ThemeUtils.resolveThemeValue(this, theme));
            this.toolbarColor = color;
         }
      } else {
         this.toolbarColor = color;
      }

      ImageView playView = (ImageView)this.findViewById(R.id.play);
      if(playView != null) {
         playView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
      if(pauseView != null) {
         pauseView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
      }

      TextView currentView = (TextView)this.findViewById(R.id.time_current);
      if(currentView != null) {
         currentView.setTextColor(this.toolbarColor);
      }

      TextView statusView = (TextView)this.findViewById(R.id.status_text);
      if(statusView != null) {
         statusView.setTextColor(this.toolbarColor);
      }

      TextView totalView = (TextView)this.findViewById(R.id.time_total);
      if(totalView != null) {
         totalView.setTextColor(this.toolbarColor);
      }

      TextView trackView = (TextView)this.findViewById(R.id.track_text);
      if(trackView != null) {
         trackView.setTextColor(this.toolbarColor);
      }

      TextView dateView = (TextView)this.findViewById(R.id.date_text);
      if(dateView != null) {
         dateView.setTextColor(this.toolbarColor);
      }

   }

   /**
    * The intent is always sent with startService so the service performs the action; binding
    * happens only when not yet bound, and onServiceConnected then refreshes the progress, while an
    * existing binding refreshes it right away.
    */
   private void startAndBindAudio(Intent intent) {
      this.startService(intent);
      if(!this.audioBound) {
         this.audioBindRequested = true;
         this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
      } else {
         this.updateProgressBar();
      }

   }

   /**
    * Adds an entry only when no item with that id is present, so an entry added by two branches
    * appears once.
    */
   private static void addMenuItem(ContextMenu menu, int id, int titleRes) {
      if(menu.findItem(id) == null) {
         menu.add(0, id, 0, titleRes);
      }

   }

   /**
    * STOPPED and READY clear the status line; every other status is shown through its label.
    */
   private void updateStatusText(CacheItem.Status status) {
      if(this.statusText == null) {
         this.statusText = (TextView)this.findViewById(R.id.status_text);
      }

      if(this.statusText != null) {
         if(status != CacheItem.Status.STOPPED && status != CacheItem.Status.READY) {
            this.statusText.setText(status.getLabel(this));
         } else {
            this.statusText.setText("");
         }
      }

   }

   /**
    * Does nothing unless the shown index is valid. With a bound service it first hands over the
    * playlist with autoplay on. Local and asset items play at once; remote items that are not live
    * need the cache service and then play the downloaded file, stream in STREAM mode, or start a
    * download. Items that are live, or neither local, asset nor remote, reach the return below
    * without a play request.
    */
   private void playEpisode(PlayMode mode) {
      if(this.playlist != null && this.playlist.isValidIndex(this.trackIndex)) {
         if(this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setAutoPlay(true);
         }

         // Each play request carries the shown track index, player type 2 and the seek bar
         // position, and the same position is stored in the cache so the episode resumes there
         // later.
         AudioItem item = this.playlist.getItem(this.trackIndex);
         if(item != null) {
            if(!item.isLocal() && !item.isAsset()) {
               if(!item.streamInfo.isLive() && item.isRemote()) {
                  if(this.cacheService != null) {
                     // Already downloaded: the cached file is played whatever the play mode is.
                     if(this.cacheService.isDownloaded(item.uri)) {
                        Intent playIntent = new Intent("com.mivorio.dev453956.app918959.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.mivorio.dev453956.app918959.extra.TRACK_INDEX", this.trackIndex);
                        playIntent.putExtra("com.mivorio.dev453956.app918959.extra.PLAYER_TYPE", 2);
                        int position = this.getSeekPosition();
                        playIntent.putExtra("com.mivorio.dev453956.app918959.extra.SEEK_TO", position);
                        this.cacheService.setProgress(item.uri, position);
                        boolean streaming;
                        // The label is STREAMING only when the service is already streaming this
                        // same item, otherwise PLAYING.
                        if(this.audioService != null && this.matchesPlayingItem(this.audioService.getCurrentItem().uri) && this.audioService.isStreaming()) {
                           streaming = true;
                        } else {
                           streaming = false;
                        }

                        CacheItem.Status status;
                        if(streaming) {
                           status = CacheItem.Status.STREAMING;
                        } else {
                           status = CacheItem.Status.PLAYING;
                        }

                        this.updateStatusText(status);
                        this.startAndBindAudio(playIntent);
                     } else if(mode == PlayMode.STREAM) {
                        Intent playIntent = new Intent("com.mivorio.dev453956.app918959.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.mivorio.dev453956.app918959.extra.TRACK_INDEX", this.trackIndex);
                        playIntent.putExtra("com.mivorio.dev453956.app918959.extra.PLAYER_TYPE", 2);
                        int position = this.getSeekPosition();
                        playIntent.putExtra("com.mivorio.dev453956.app918959.extra.SEEK_TO", position);
                        this.cacheService.setProgress(item.uri, position);
                        boolean cachedPlayback;
                        // Here the choice is reversed: PLAYING only when the service already plays
                        // this item from cache, otherwise STREAMING.
                        if(this.audioService != null && this.matchesPlayingItem(this.audioService.getCurrentItem().uri) && this.audioService.isCachedPlayback()) {
                           cachedPlayback = true;
                        } else {
                           cachedPlayback = false;
                        }

                        CacheItem.Status status;
                        if(cachedPlayback) {
                           status = CacheItem.Status.PLAYING;
                        } else {
                           status = CacheItem.Status.STREAMING;
                        }

                        this.updateStatusText(status);
                        this.startAndBindAudio(playIntent);
                     } else if(this.canDownload(item.uri)) {
                        String url = item.uri;
                        if(url != null && url.length() > 0) {
                           if(StorageUtils.isStorageAvailable()) {
                              this.cacheService.setProgress(item.uri, this.getSeekPosition());
                              // download returns false when the download could not start, which is
                              // reported with a long toast.
                              if(!this.cacheService.download(url, true)) {
                                 Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                              }

                              return;
                           }

                           // Reached when external storage is unavailable; the download is not
                           // attempted.
                           Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                     }

                     return;
                  }

                  // A remote episode cannot be played without the cache service, so the user gets
                  // an error toast instead.
                  Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
               }

               return;
            }

            // Local and asset items go straight to the service; the cache is only updated when it
            // is bound, and the status shows PLAYING.
            Intent playIntent = new Intent("com.mivorio.dev453956.app918959.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.mivorio.dev453956.app918959.extra.TRACK_INDEX", this.trackIndex);
            playIntent.putExtra("com.mivorio.dev453956.app918959.extra.PLAYER_TYPE", 2);
            int position = this.getSeekPosition();
            playIntent.putExtra("com.mivorio.dev453956.app918959.extra.SEEK_TO", position);
            if(this.cacheService != null) {
               this.cacheService.setProgress(item.uri, position);
            }
            this.updateStatusText(CacheItem.Status.PLAYING);
            this.startAndBindAudio(playIntent);
         }
      }

   }

   /**
    * Shows exactly one of the two buttons: pause while playing, play otherwise. The buttons
    * container gets the matching listener, so tapping it pauses during playback and plays
    * otherwise.
    */
   private void setPlayingControls(boolean playing) {
      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.buttonsView == null) {
         this.buttonsView = this.findViewById(R.id.buttons);
      }

      if(this.buttonsView != null) {
         View.OnClickListener listener;
         if(playing) {
            listener = this.pauseClickListener;
         } else {
            listener = this.playClickListener;
         }

         this.buttonsView.setOnClickListener(listener);
      }

      if(this.playButton != null) {
         int playVisibility;
         if(playing) {
            playVisibility = View.GONE;
         } else {
            playVisibility = View.VISIBLE;
         }

         this.playButton.setVisibility(playVisibility);
      }

      if(this.pauseButton != null) {
         int pauseVisibility;
         if(playing) {
            pauseVisibility = View.VISIBLE;
         } else {
            pauseVisibility = View.GONE;
         }

         this.pauseButton.setVisibility(pauseVisibility);
      }

   }

   /**
    * False without the cache service; otherwise true for any status except QUEUED, DOWNLOADING,
    * DOWNLOADED and PLAYING, so NONE, PAUSED, CANCELLED or ERROR allow a new download.
    */
   private boolean canDownload(String url) {
      boolean result;
      if(this.cacheService == null) {
         result = false;
      } else {
         CacheItem.Status status = this.cacheService.getStatus(url);
         if(status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING && status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING) {
            result = true;
         } else {
            result = false;
         }
      }

      return result;
   }

   /**
    * Central refresh of the screen for one playlist index. An index with no item is ignored and
    * trackIndex keeps its old value; otherwise every view, the seek bar range, the menus and the
    * playback controls are brought in line with the new episode.
    */
   private void showTrack(int index) {
      if(this.playlist != null) {
         AudioItem item = this.playlist.getItem(index);
         if(item != null) {
            this.trackIndex = index;
            String title = item.title;
            String description = item.description;
            String dateText = "";
            // A parseable date is shown relative to now with minute resolution and abbreviated
            // units; a date DateParser cannot read is shown as the raw string.
            if(item.date != null && item.date.length() > 0) {
               Date publishDate = DateParser.parse(item.date);
               Date now = new Date();
               if(publishDate != null) {
                  CharSequence relative = DateUtils.getRelativeTimeSpanString(publishDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                  dateText = relative.toString();
               } else {
                  dateText = item.date;
               }
            }

            TextView titleView = (TextView)this.findViewById(R.id.title_text);
            if(titleView != null) {
               titleView.setText(title);
            }

            TextView trackView = (TextView)this.findViewById(R.id.track_text);
            if(this.trackIndex != -1 && this.playlist != null) {
               // The label counts from 1: trackIndex 0 in a playlist of 12 passes 1 and 12 to the
               // x_of_y format.
               String trackLabel = this.getString(R.string.x_of_y, new Object[]{Integer.valueOf(this.trackIndex + 1), Integer.valueOf(this.playlist.size())});
               if(trackView != null) {
                  trackView.setText(trackLabel);
                  trackView.setVisibility(View.VISIBLE);
               }
            } else if(trackView != null) {
               trackView.setVisibility(View.GONE);
            }

            TextView dateView = (TextView)this.findViewById(R.id.date_text);
            if(dateText != null && dateText.length() > 0) {
               if(dateView != null) {
                  dateView.setText(dateText);
                  dateView.setVisibility(View.VISIBLE);
               }
            } else if(dateView != null) {
               dateView.setVisibility(View.GONE);
            }

            TextView descriptionView = (TextView)this.findViewById(R.id.description_text);
            if(descriptionView != null) {
               // A null description shows the no_description text instead of an empty view.
               descriptionView.setText(description == null ? this.getString(R.string.no_description) : description);
            }

            TextView artistHeading = (TextView)this.findViewById(R.id.artist_heading);
            View artistLine = this.findViewById(R.id.artist_line);
            TextView artistView = (TextView)this.findViewById(R.id.artist_text);
            // The artist text is always empty here, so the artist views end up hidden.
            if("".length() > 0) {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }

               if(artistView != null) {
                  artistView.setText("");
                  artistView.setVisibility(View.VISIBLE);
               }
            } else {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }

               if(artistView != null) {
                  artistView.setVisibility(View.GONE);
               }
            }

            // The download bar stays only while this episode is downloading, so a bar left from
            // another episode disappears.
            this.updateCacheStatus(item.uri);
            if(this.getCacheState(item.uri) != CacheItem.Status.DOWNLOADING) {
               this.hideDownloadProgress();
            }

            this.restoreCachedProgress(item.uri);
            // The seek bar maximum is item.duration times 1000, so a duration of 1800 gives a
            // maximum of 1800000; updateProgressBar later replaces it with the service's duration
            // when this track is loaded.
            if(item.duration > 0) {
               this.setTotalTimeText(com.mivorio.dev453956.app918959.FormatUtils.formatDuration(item.duration));
               if(this.getSeekBar() != null) {
                  this.seekBar.setMax(item.duration * 1000);
               }
            }

            // Menus and controls depend on the new trackIndex, so they are refreshed after it
            // changes.
            this.updateGotoTrackItem();
            this.updateDownloadMenuItems();
            this.syncWithAudioService();
            this.getActivityTitleForAnalytics();
            new StringBuilder("Podcast (").append(ActivityNames.resolveName(this, this.parentIndex)).append(")");
         }
      }

   }

   /**
    * True when the service holds this activity's playlist, whatever track it is on.
    */
   private boolean isPlayingPlaylist() {
      boolean result;
      if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist())) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   /**
    * True only for DOWNLOADING; a QUEUED item counts as not downloading here, unlike
    * isQueuedOrDownloading.
    */
   private boolean isDownloading(String url) {
      boolean result;
      if(this.cacheService == null) {
         result = false;
      } else if(this.cacheService.getStatus(url) == CacheItem.Status.DOWNLOADING) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   /**
    * Compares the playlist's own current index with the shown track, without asking the audio
    * service.
    */
   private boolean isCurrentTrack() {
      boolean result;
      if(this.playlist != null && this.playlist.getIndex() == this.trackIndex) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   private boolean isQueuedOrDownloading(String url) {
      boolean result;
      if(this.cacheService == null) {
         result = false;
      } else {
         CacheItem.Status status = this.cacheService.getStatus(url);
         if(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            result = true;
         } else {
            result = false;
         }
      }

      return result;
   }

   /**
    * True only when the service holds this playlist and its track index equals the shown one.
    */
   private boolean isCurrentPlaying() {
      boolean result;
      if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.audioService.trackIndex == this.trackIndex) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   /**
    * Compares the URL with the shown episode's URI; a null or empty URL never matches.
    */
   private boolean matchesPlayingItem(String url) {
      boolean result;
      if(url != null && url.length() > 0 && url.equals(this.getCurrentFilePath())) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   /**
    * Raw cache status with NONE when the cache service is not bound; unlike resolveCacheState, it
    * has no fallback.
    */
   private CacheItem.Status getCacheState(String url) {
      CacheItem.Status status;
      if(this.cacheService != null) {
         status = this.cacheService.getStatus(url);
      } else {
         status = CacheItem.Status.NONE;
      }

      return status;
   }

   /**
    * Pauses only when the service is on the shown track; the cache entry is marked PAUSED before
    * the PAUSE action is sent to the service.
    */
   private void pausePlayback() {
      if(this.audioService != null && this.playlist != null) {
         boolean isCurrent;
         if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.audioService.trackIndex == this.trackIndex) {
            isCurrent = true;
         } else {
            isCurrent = false;
         }

         if(isCurrent) {
            if(this.cacheService != null) {
               this.cacheService.setStatus(this.getCurrentFilePath(), CacheItem.Status.PAUSED);
            }

            this.startService(new Intent("com.mivorio.dev453956.app918959.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class));
         }
      }

   }

   /**
    * Position the user sees on the seek bar, or 0 when there is no seek bar; play requests use it
    * as the start point.
    */
   private int getSeekPosition() {
      int position;
      if(this.getSeekBar() != null) {
         position = this.seekBar.getProgress();
      } else {
         position = 0;
      }

      return position;
   }

   /**
    * Sets free text on the status line; updateStatusText is used instead when a status value is at
    * hand.
    */
   private void setStatusMessage(String message) {
      if(this.statusText == null) {
         this.statusText = (TextView)this.findViewById(R.id.status_text);
      }

      if(this.statusText != null) {
         this.statusText.setText(message);
      }
   }

   /**
    * URI of the shown episode, or an empty string when there is no playlist or item; broadcast
    * handlers reject empty URLs before comparing, so an empty path never matches a broadcast.
    */
   private String getCurrentFilePath() {
      String path = "";
      if(this.playlist != null) {
         AudioItem item = this.playlist.getItem(this.trackIndex);
         if(item != null) {
            path = item.uri;
         }
      }

      return path;
   }

   /**
    * Without the cache service, the status line is left as it is.
    */
   private void updateCacheStatus(String url) {
      if(this.cacheService != null) {
         this.updateStatusText(this.cacheService.getStatus(url));
      }

   }

   private void hideDownloadProgress() {
      if(this.downloadProgress == null) {
         this.downloadProgress = (ProgressBar)this.findViewById(R.id.download_progress);
      }

      if(this.downloadProgress != null) {
         this.downloadProgress.setVisibility(View.GONE);
      }

   }

   /**
    * Only a positive saved position is applied, so a saved 0 leaves the seek bar as it is; a saved
    * 65000 moves the bar to 65000 and the text shows formatTime of that value.
    */
   private void restoreCachedProgress(String url) {
      if(this.cacheService != null) {
         int progress = this.cacheService.getProgress(url);
         if(progress > 0 && this.getSeekBar() != null) {
            this.seekBar.setProgress(progress);
            this.setCurrentTimeText(com.mivorio.dev453956.app918959.FormatUtils.formatTime(progress));
         }
      }

   }

   /**
    * The item shows when the service is bound, a track is shown, the service holds this playlist
    * and the playlist's current index is another track; the menu is rebuilt only when the
    * visibility actually changes.
    */
   private void updateGotoTrackItem() {
      if(this.gotoTrackItem != null) {
         boolean visible = this.gotoTrackItem.isVisible();
         boolean show;
         if(this.audioService != null && this.trackIndex != -1 && this.isPlayingPlaylist() && !this.isCurrentTrack()) {
            show = true;
         } else {
            show = false;
         }

         if(visible != show) {
            this.gotoTrackItem.setVisible(show);
            this.supportInvalidateOptionsMenu();
         }
      }

   }

   private void setTotalTimeText(String text) {
      if(this.totalTimeText == null) {
         this.totalTimeText = (TextView)this.findViewById(R.id.time_total);
      }

      if(this.totalTimeText != null) {
         this.totalTimeText.setText(text);
      }

   }

   /**
    * Download shows for a remote, not yet downloaded episode that canDownload allows; cancel shows
    * while such an episode is downloading; delete shows once it is downloaded. Without the cache
    * service or playlist all three are hidden. The menu is rebuilt only when some visibility
    * changed.
    */
   private void updateDownloadMenuItems() {
      boolean changed = false;
      if(this.cacheService != null && this.playlist != null) {
         String path = this.getCurrentFilePath();
         AudioItem item = this.playlist.getItem(this.trackIndex);
         boolean downloadable = item != null && item.isRemote() && !this.cacheService.isDownloaded(path);
         if(this.downloadItem != null) {
            boolean visible = this.downloadItem.isVisible();
            boolean show = downloadable && this.canDownload(path);
            if(visible != show) {
               this.downloadItem.setVisible(show);
               changed = true;
            }
         }

         if(this.cancelDownloadItem != null) {
            boolean visible = this.cancelDownloadItem.isVisible();
            boolean show = downloadable && this.isDownloading(path);
            if(visible != show) {
               this.cancelDownloadItem.setVisible(show);
               changed = true;
            }
         }

         if(this.deleteItem != null) {
            boolean visible = this.deleteItem.isVisible();
            boolean show = this.cacheService.isDownloaded(this.getCurrentFilePath());
            if(visible != show) {
               this.deleteItem.setVisible(show);
               changed = true;
            }
         }
      } else {
         if(this.downloadItem != null && this.downloadItem.isVisible()) {
            this.downloadItem.setVisible(false);
            changed = true;
         }

         if(this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
            this.cancelDownloadItem.setVisible(false);
            changed = true;
         }

         if(this.deleteItem != null && this.deleteItem.isVisible()) {
            this.deleteItem.setVisible(false);
            changed = true;
         }
      }

      if(changed) {
         this.supportInvalidateOptionsMenu();
      }

   }

   private void setCurrentTimeText(String text) {
      if(this.currentTimeText == null) {
         this.currentTimeText = (TextView)this.findViewById(R.id.time_current);
      }

      if(this.currentTimeText != null) {
         this.currentTimeText.setText(text);
      }

   }

   /**
    * Mirrors the service's player state: Playing refreshes progress and stops the blink, Paused
    * blinks, Stopped resets to 0:00. Preparing shows "buffering" for a remote episode not yet
    * downloaded and returns without setting a status; any other state also returns.
    */
   private void syncWithAudioService() {
      if(this.audioService != null) {
         this.setPlayingControls(this.audioService.isPlaying());
         AudioService.PlayerState state = this.audioService.getPlayerState();
         CacheItem.Status status;
         if(state == AudioService.PlayerState.Playing) {
            this.updateProgressBar();
            this.stopBlinking();
            // While playing, a cache status such as STREAMING wins; only when the cache has none
            // does the line show PLAYING.
            status = this.resolveCacheState(this.getCurrentFilePath(), CacheItem.Status.PLAYING);
         } else if(state == AudioService.PlayerState.Paused) {
            this.startBlinking();
            status = CacheItem.Status.PAUSED;
         } else {
            if(state != AudioService.PlayerState.Stopped) {
               if(state == AudioService.PlayerState.Preparing) {
                  this.stopBlinking();
                  if(this.playlist != null) {
                     AudioItem item = this.playlist.getItem(this.trackIndex);
                     if(item != null && item.isRemote() && (this.cacheService == null || !this.cacheService.isDownloaded(item.uri))) {
                        this.setStatusMessage(this.getString(R.string.buffering));
                     }
                  }
               }

               return;
            }

            this.resetProgress();
            this.stopBlinking();
            status = this.resolveCacheState(this.getCurrentFilePath(), CacheItem.Status.STOPPED);
         }

         this.updateStatusText(status);
      }

   }

   /**
    * Sets the seek bar to 0 and the elapsed time to 0:00, used when playback stops.
    */
   private void resetProgress() {
      if(this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }

      if(this.seekBar != null) {
         this.seekBar.setProgress(0);
      }

      this.setCurrentTimeText("0:00");
   }

   /**
    * Looks the seek bar up again on each call. When the service has media loaded for the shown
    * track, the bar mirrors the service's duration and position and, during playback,
    * progressUpdater is scheduled in one second; otherwise the bar shows the position saved in the
    * cache, or 0. Then it installs the drag listener and sets the buttons.
    */
   private void updateProgressBar() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if(this.seekBar != null && this.audioService != null) {
         boolean isCurrent;
         if(this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.audioService.trackIndex == this.trackIndex) {
            isCurrent = true;
         } else {
            isCurrent = false;
         }

         if(this.audioService.hasMediaLoaded() && isCurrent) {
            this.seekBar.setMax(this.audioService.getDuration());
            int position = this.audioService.getPosition();
            if(position > 0) {
               this.seekBar.setProgress(position);
               this.setCurrentTimeText(com.mivorio.dev453956.app918959.FormatUtils.formatTime(position));
            } else {
               this.seekBar.setProgress(0);
               this.setCurrentTimeText("0:00");
            }

            // A duration of 0 or less shows 0:00 as the total.
            int duration = this.audioService.getDuration();
            String totalText;
            if(duration > 0) {
               totalText = com.mivorio.dev453956.app918959.FormatUtils.formatTime(duration);
            } else {
               totalText = "0:00";
            }

            this.setTotalTimeText(totalText);
            if(this.audioService.isPlaying()) {
               this.seekBar.postDelayed(this.progressUpdater, 1000L);
            }
         } else {
            AudioItem item;
            if(this.playlist != null) {
               item = this.playlist.getItem(this.trackIndex);
            } else {
               item = null;
            }

            if(this.cacheService != null && item != null) {
               int progress = this.cacheService.getProgress(item.uri);
               String currentText;
               if(progress > 0) {
                  this.seekBar.setProgress(progress);
                  currentText = com.mivorio.dev453956.app918959.FormatUtils.formatTime(progress);
               } else {
                  this.seekBar.setProgress(0);
                  currentText = "0:00";
               }

               this.setCurrentTimeText(currentText);
            } else {
               this.seekBar.setProgress(0);
            }
         }

         // Only drags by the user count. The service seeks only when it is on the shown track, but
         // the time text and the saved cache position always follow, so a later play starts from
         // the dragged point.
         this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
               if(fromUser && Podcast35819_Episode.this.audioService != null) {
                  boolean isCurrent;
                  if(Podcast35819_Episode.this.playlist != null && Podcast35819_Episode.this.playlist.isSameAs(Podcast35819_Episode.this.audioService.getPlaylist()) && Podcast35819_Episode.this.audioService.trackIndex == Podcast35819_Episode.this.trackIndex) {
                     isCurrent = true;
                  } else {
                     isCurrent = false;
                  }

                  if(isCurrent) {
                     Podcast35819_Episode.this.audioService.seekTo(progress);
                  }

                  Podcast35819_Episode.this.setCurrentTimeText(com.mivorio.dev453956.app918959.FormatUtils.formatTime(progress));
                  if(Podcast35819_Episode.this.cacheService != null) {
                     Podcast35819_Episode.this.cacheService.setProgress(Podcast35819_Episode.this.getCurrentFilePath(), progress);
                  }
               }

            }

            @Override
            public final void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar bar) {
            }
         });
         boolean playing;
         if(isCurrent && this.audioService.isPlaying()) {
            playing = true;
         } else {
            playing = false;
         }

         this.setPlayingControls(playing);
      }

   }

   /**
    * Refreshes the bar from the service position and posts itself again every 1000 ms while the
    * service plays; once playback pauses or stops it no longer reposts, and updateProgressBar
    * starts it again.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if(Podcast35819_Episode.this.seekBar != null && Podcast35819_Episode.this.audioService != null && (Podcast35819_Episode.this.audioService.isPlaying() || Podcast35819_Episode.this.audioService.isPaused())) {
            boolean isCurrent;
            if(Podcast35819_Episode.this.playlist != null && Podcast35819_Episode.this.playlist.isSameAs(Podcast35819_Episode.this.audioService.getPlaylist()) && Podcast35819_Episode.this.audioService.trackIndex == Podcast35819_Episode.this.trackIndex) {
               isCurrent = true;
            } else {
               isCurrent = false;
            }

            if(isCurrent) {
               int position = Podcast35819_Episode.this.audioService.getPosition();
               if(position > 0) {
                  Podcast35819_Episode.this.seekBar.setProgress(position);
                  Podcast35819_Episode.this.setCurrentTimeText(com.mivorio.dev453956.app918959.FormatUtils.formatTime(position));
               } else {
                  Podcast35819_Episode.this.seekBar.setProgress(0);
                  Podcast35819_Episode.this.setCurrentTimeText("0:00");
               }
            }

            if(Podcast35819_Episode.this.audioService.isPlaying()) {
               Podcast35819_Episode.this.seekBar.postDelayed(Podcast35819_Episode.this.progressUpdater, 1000L);
            }
         }

      }
   };

   /**
    * Starts the repeating blink; the null check guards the field, which is set when the activity
    * object is built.
    */
   private void startBlinking() {
      if(this.blinkTask != null) {
         this.blinkTask.start();
      }

   }

   /**
    * The blink is stopped and the text made visible again, so it never stays hidden; nothing
    * happens while the time view has not been looked up.
    */
   private void stopBlinking() {
      if(this.blinkTask != null && this.currentTimeText != null) {
         this.blinkTask.stop();
         this.currentTimeText.setVisibility(View.VISIBLE);
      }

   }

   /**
    * Title string for analytics; several handlers call this and drop the result.
    */
   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Podcast35819_activity_title);
   }

   /**
    * Class names of possible parent activities, from the same array onCreate searches for
    * parentIndex.
    */
   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Podcast Episode";
   }

   /**
    * The activity is finished before the default back handling runs.
    */
   @Override
   public void onBackPressed() {
      this.finish();
      super.onBackPressed();
   }

   /**
    * Builds the long-press menu on the controls with ids 11 to 19, handled in
    * onContextItemSelected. A remote episode not yet downloaded gets download, cancel, stream,
    * pause and stop entries as their conditions allow; other episodes get play, pause and stop.
    * Rewind appears when the seek bar is past 0, and delete once the file is downloaded.
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
      super.onCreateContextMenu(menu, view, info);
      if(menu != null) {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
         if(this.cacheService != null && this.playlist != null) {
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if(item != null && item.isRemote() && !this.cacheService.isDownloaded(this.getCurrentFilePath())) {
               if(downloadEnabled && this.canDownload(this.getCurrentFilePath())) {
                  addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                  addMenuItem(menu, 12, R.string.audio_context_menu_download);
               }

               if(this.isQueuedOrDownloading(this.getCurrentFilePath())) {
                  addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
               }

               String path = this.getCurrentFilePath();
               CacheItem.Status status;
               boolean canStream;
               // Streaming is offered unless the episode is already streaming, downloading,
               // downloaded, playing or paused.
               if(this.cacheService != null && (status = this.cacheService.getStatus(path)) != CacheItem.Status.STREAMING && status != CacheItem.Status.DOWNLOADING && status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING && status != CacheItem.Status.PAUSED) {
                  canStream = true;
               } else {
                  canStream = false;
               }

               if(canStream) {
                  addMenuItem(menu, 14, R.string.audio_context_menu_stream);
               }

               if(this.isCurrentPlaying() && this.audioService.isPlaying()) {
                  addMenuItem(menu, 16, R.string.audio_context_menu_pause);
               }

               if(this.isCurrentPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                  addMenuItem(menu, 17, R.string.audio_context_menu_stop);
               }
            } else if(this.audioService == null) {
               if(!this.isCurrentPlaying() || !this.audioService.isPlaying()) {
                  addMenuItem(menu, 15, R.string.audio_context_menu_play);
               }
            } else {
               if(!this.isCurrentPlaying() || !this.audioService.isPlaying()) {
                  addMenuItem(menu, 15, R.string.audio_context_menu_play);
               }

               if(this.isCurrentPlaying() && this.audioService.isPlaying()) {
                  addMenuItem(menu, 16, R.string.audio_context_menu_pause);
               }

               if(this.isCurrentPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                  addMenuItem(menu, 17, R.string.audio_context_menu_stop);
               }
            }

            if(this.seekBar != null && this.seekBar.getProgress() > 0) {
               addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            if(this.cacheService.isDownloaded(this.getCurrentFilePath())) {
               addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
         }
      }

   }

   /**
    * Keeps references to the four items whose visibility other methods change later; the share
    * item is kept as an action with its icon since showShareOption is true.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.podcast_episode_options_menu, menu);
      this.gotoTrackItem = menu.findItem(R.id.goto_current_track);
      this.downloadItem = menu.findItem(R.id.download);
      this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
      this.deleteItem = menu.findItem(R.id.delete);
      if(this.showShareOption) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if(shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   /**
    * Download and delete are done directly on a bound cache service and otherwise sent to
    * AudioCacheService as intents with the episode URI, so they work before the binding completes.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch(item.getItemId()) {
      case R.id.cancel_download:
         if(this.cacheService != null) {
            this.cacheService.cancelDownload(this.getCurrentFilePath());
         }

         return true;
      case R.id.delete:
         if(this.cacheService != null) {
            this.cacheService.deleteCache(this.getCurrentFilePath());
         } else {
            Intent deleteIntent = new Intent("com.mivorio.dev453956.app918959.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.mivorio.dev453956.app918959.extra.FROM_URI", this.getCurrentFilePath());
            this.startService(deleteIntent);
         }

         return true;
      case R.id.download:
         if(this.cacheService != null) {
            this.cacheService.download(this.getCurrentFilePath(), false);
         } else {
            Intent downloadIntent = new Intent("com.mivorio.dev453956.app918959.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.mivorio.dev453956.app918959.extra.FROM_URI", this.getCurrentFilePath());
            downloadIntent.putExtra("com.mivorio.dev453956.app918959.extra.AUTOPLAY", false);
            this.startService(downloadIntent);
         }

         return true;
      // Jumps to the playlist's current track; a playlist without a current index or no playlist
      // at all shows a toast instead.
      case R.id.goto_current_track: {
         int messageRes;
         if(this.playlist != null) {
            int currentIndex = this.playlist.getIndex();
            if(currentIndex != -1) {
               this.showTrack(currentIndex);
               return true;
            }

            messageRes = R.string.no_current_track;
         } else {
            messageRes = R.string.error_no_playlist;
         }

         Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
         return true;
      }
      case R.id.preferences:
         this.startActivity(new Intent(this, PodcastPreferences.class));
         return true;
      // Only acts when the service holds this playlist; it seeks to 0 and clears the saved
      // position of the playlist's current item, which may differ from the shown one, and resets
      // the bar only when the shown track is the one playing.
      case R.id.rewind:
         if(this.isPlayingPlaylist()) {
            this.audioService.seekTo(0);
            if(this.cacheService != null && this.playlist != null) {
               AudioItem currentItem = this.playlist.getCurrentItem();
               if(currentItem != null) {
                  this.cacheService.setProgress(currentItem.uri, 0);
               }
            }

            if(this.getSeekBar() != null && this.isCurrentPlaying()) {
               this.seekBar.setProgress(0);
               this.setCurrentTimeText("0:00");
            }
         }

         return true;
      // Builds "title (artist, album, date) uri", leaving out missing parts: artist "A", no album
      // and a parseable date give "T (A, date) uri"; with none of the three it is "T uri". An
      // unparseable date is dropped.
      case R.id.share: {
         String shareText = "";
         String listeningTo = this.getTitle().toString();
         if(this.playlist != null) {
            AudioItem episode = this.playlist.getItem(this.trackIndex);
            if(episode != null) {
               String title = episode.title;
               String artist = episode.artist;
               String album = episode.album;
               String date = episode.date;
               boolean hasArtist;
               if(artist != null && artist.length() > 0) {
                  hasArtist = true;
               } else {
                  hasArtist = false;
               }

               boolean hasAlbum;
               if(album != null && album.length() > 0) {
                  hasAlbum = true;
               } else {
                  hasAlbum = false;
               }

               boolean hasDate;
               if(date != null && date.length() > 0) {
                  hasDate = true;
               } else {
                  hasDate = false;
               }

               if(hasArtist || hasAlbum || hasDate) {
                  String details = title + " (";
                  if(hasArtist) {
                     details = details + artist;
                     if(hasAlbum) {
                        details = details + ", " + album;
                     }

                     if(hasDate) {
                        Date publishDate = DateParser.parse(date);
                        if(publishDate != null) {
                           details = details + ", " + DateUtils.formatDateTime(this, publishDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                     }
                  } else if(hasAlbum) {
                     details = details + album;
                     if(hasDate) {
                        Date publishDate = DateParser.parse(date);
                        if(publishDate != null) {
                           details = details + ", " + DateUtils.formatDateTime(this, publishDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                     }
                  } else if(hasDate) {
                     Date publishDate = DateParser.parse(date);
                     if(publishDate != null) {
                        details = details + DateUtils.formatDateTime(this, publishDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                     }
                  }

                  title = details + ")";
               }

               shareText = title + " " + episode.uri;
            }

            // With a playlist present, the share text replaces the window title even when there is
            // no item at trackIndex, in which case it is empty.
            listeningTo = shareText;
         }

         Intent shareIntent = new Intent(Intent.ACTION_SEND);
         shareIntent.setType("text/plain");
         shareIntent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.listening_to, new Object[]{listeningTo}));
         this.startActivity(shareIntent);
         return true;
      }
      case R.id.stop:
         if(this.isPlayingPlaylist()) {
            this.startService(new Intent("com.mivorio.dev453956.app918959.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
         }

         return true;
      default:
         return super.onOptionsItemSelected(item);
      }
   }

   /**
    * Ids match those added in onCreateContextMenu. Entries 11, 14 and 15 break out to the shared
    * end; the rest return directly.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      switch(item.getItemId()) {
      case 11:
         if(this.playlist == null) {
            return true;
         }

         AudioItem episode = this.playlist.getItem(this.trackIndex);
         if(episode == null) {
            return true;
         }

         // A request code from RequestCodes.next() goes into the pending intent that Podcast35819
         // builds to start playback once the download finishes.
         int requestCode = RequestCodes.next();
         PendingIntent autoplayIntent = Podcast35819.createPlayPendingIntent(this, this.playlist, this.trackIndex, episode.title, requestCode);
         if(this.cacheService != null) {
            this.cacheService.downloadWithAutoplay(this.getCurrentFilePath(), false, true, autoplayIntent);
         } else {
            Intent downloadIntent = new Intent("com.mivorio.dev453956.app918959.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.mivorio.dev453956.app918959.extra.FROM_URI", this.getCurrentFilePath());
            downloadIntent.putExtra("com.mivorio.dev453956.app918959.extra.AUTOPLAY", true);
            downloadIntent.putExtra("com.mivorio.dev453956.app918959.extra.AUTOPLAY_INTENT", autoplayIntent);
            this.startService(downloadIntent);
         }

         break;
      case 12:
         if(this.cacheService != null) {
            this.cacheService.download(this.getCurrentFilePath(), false);
            return true;
         }

         Intent downloadIntent = new Intent("com.mivorio.dev453956.app918959.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
         downloadIntent.putExtra("com.mivorio.dev453956.app918959.extra.FROM_URI", this.getCurrentFilePath());
         downloadIntent.putExtra("com.mivorio.dev453956.app918959.extra.AUTOPLAY", false);
         this.startService(downloadIntent);
         return true;
      case 13:
         if(this.cacheService != null) {
            this.cacheService.cancelDownload(this.getCurrentFilePath());
         }

         return true;
      case 14:
         // Context "stream" forces STREAM mode, while "play" (15) uses the preferred mode.
         this.playEpisode(PlayMode.STREAM);
         break;
      case 15:
         this.playEpisode(this.playMode);
         break;
      case 16:
         if(this.isCurrentPlaying()) {
            this.pausePlayback();
         }

         return true;
      case 17:
         if(this.isPlayingPlaylist()) {
            this.startService(new Intent("com.mivorio.dev453956.app918959.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
         }

         return true;
      case 18:
         if(this.isPlayingPlaylist()) {
            this.audioService.seekTo(0);
            if(this.cacheService != null && this.playlist != null) {
               AudioItem currentItem = this.playlist.getCurrentItem();
               if(currentItem != null) {
                  this.cacheService.setProgress(currentItem.uri, 0);
               }
            }

            if(this.getSeekBar() != null && this.isCurrentPlaying()) {
               this.seekBar.setProgress(0);
               this.setCurrentTimeText("0:00");
            }
         }

         return true;
      case 19:
         if(this.cacheService != null) {
            this.cacheService.deleteCache(this.getCurrentFilePath());
            return true;
         }

         Intent deleteIntent = new Intent("com.mivorio.dev453956.app918959.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
         deleteIntent.putExtra("com.mivorio.dev453956.app918959.extra.FROM_URI", this.getCurrentFilePath());
         this.startService(deleteIntent);
         return true;
      default:
         return super.onContextItemSelected(item);
      }

      this.getActivityTitleForAnalytics();
      return true;
   }

   /**
    * Recomputes every visibility on each menu rebuild, so the items are correct even when no
    * update call ran. Go-to-track shows when the service holds this playlist and its current index
    * is set and differs from the shown track.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      if(this.gotoTrackItem != null) {
         if(this.playlist != null && this.audioService != null) {
            boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
            int currentIndex = this.playlist.getIndex();
            this.gotoTrackItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != this.trackIndex);
         } else {
            this.gotoTrackItem.setVisible(false);
         }
      }

      if(downloadEnabled && this.cacheService != null && this.playlist != null) {
         String path = this.getCurrentFilePath();
         AudioItem item = this.playlist.getItem(this.trackIndex);
         boolean downloadable;
         if(item != null && item.isRemote() && !this.cacheService.isDownloaded(path)) {
            downloadable = true;
         } else {
            downloadable = false;
         }

         if(this.downloadItem != null) {
            this.downloadItem.setVisible(downloadable && this.canDownload(path));
         }

         if(this.cancelDownloadItem != null) {
            // Here the cancel item also shows for a queued download, not only one in progress.
            this.cancelDownloadItem.setVisible(downloadable && this.isQueuedOrDownloading(path));
         }

         if(this.deleteItem != null) {
            this.deleteItem.setVisible(this.cacheService.isDownloaded(this.getCurrentFilePath()));
         }
      } else {
         if(this.downloadItem != null) {
            this.downloadItem.setVisible(false);
         }

         if(this.cancelDownloadItem != null) {
            this.cancelDownloadItem.setVisible(false);
         }

         if(this.deleteItem != null) {
            this.deleteItem.setVisible(false);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onSaveInstanceState(Bundle bundle) {
      super.onSaveInstanceState(bundle);
      // Only the track index is saved; onCreate reads it back and onStart shows that episode once
      // the playlist is loaded.
      bundle.putInt("Track", this.trackIndex);
   }

   @Override
   protected void onRestoreInstanceState(Bundle bundle) {
      super.onRestoreInstanceState(bundle);
   }

   @Override
   public void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Podcast35819_activity_title);
      // Inflates the episode controls into the stub and hides the stub when inflation yields no
      // view.
      ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
      if(stub != null) {
         stub.setLayoutResource(R.layout.episode_controls);
         stub.setInflatedId(View.NO_ID);
         if(stub.inflate() == null) {
            stub.setVisibility(View.GONE);
         }
      }

      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this.playClickListener);
         // The play, pause and container views also open the context menu on long press.
         this.registerForContextMenu(this.playButton);
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this.pauseClickListener);
         this.registerForContextMenu(this.pauseButton);
      }

      if(this.buttonsView == null) {
         this.buttonsView = this.findViewById(R.id.buttons);
      }

      if(this.buttonsView != null) {
         this.registerForContextMenu(this.buttonsView);
      }

      // Builds each entry as package name plus "." plus the array entry and compares it with the
      // full class name; the first match sets parentIndex, and no match leaves -1.
      if(this.parentIndex == -1) {
         // Position of the parent podcast activity within the configured activity class list.
         int[] classArrays = new int[]{R.array.activity_000_classes};
         int foundIndex = -1;
         search:
         for(int arrayIndex = 0; arrayIndex < classArrays.length; arrayIndex++) {
            String[] classNames = this.getResources().getStringArray(classArrays[arrayIndex]);
            String prefix = this.getPackageName() + ".";
            for(int index = 0; index < classNames.length; index++) {
               if("com.mivorio.dev453956.app918959.Podcast35819".equals(prefix + classNames[index])) {
                  foundIndex = index;
                  break search;
               }
            }
         }

         this.parentIndex = foundIndex;
      }

      if(bundle != null) {
         // Restores the saved track index, which onStart uses to show the same episode again.
         this.trackIndex = bundle.getInt("Track");
         if(this.playlist != null && this.trackIndex != -1) {
            this.showTrack(this.trackIndex);
         }
      }

      if(this.playlist != null && this.trackIndex == -1) {
         Intent intent = this.getIntent();
         if(intent != null) {
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            this.playlist = Podcast35819_PlaylistManager.getSharedPlaylist();
            this.showTrack(index);
         }
      }

      AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
      // Hardware volume keys adjust media volume while this screen is in front.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      // -1 makes applyToolbarColor take the tint from the theme until a swatch arrives.
      this.applyToolbarColor(-1);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
   }

   @Override
   protected boolean isDetailActivity() {
      return true;
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_episode_main);
   }

   @Override
   protected boolean isParentReachable() {
      // Asks the shared helper with the key "material" whether the parent screen can be reached.
      return navigationHelper.isReachable(this, "material");
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
   }

   /**
    * A new launch of the running activity takes the shared playlist when one exists and shows the
    * requested index; an intent without TRACK_INDEX keeps the shown episode.
    */
   @Override
   public void onNewIntent(Intent intent) {
      if(intent != null) {
         this.setIntent(intent);
         Playlist sharedPlaylist = Podcast35819_PlaylistManager.getSharedPlaylist();
         if(sharedPlaylist != null) {
            this.playlist = sharedPlaylist;
         }

         int index = intent.getIntExtra("TRACK_INDEX", -1);
         if(index != -1) {
            this.showTrack(index);
         }
      }

   }

   @Override
   public void onPause() {
      super.onPause();
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   /**
    * Order matters: the playlist and episode are shown first, then the play mode is read, the
    * audio service is bound, the cache service is started and bound, the receivers are registered,
    * and the progress bar is refreshed from whatever is bound by then.
    */
   @Override
   public void onStart() {
      super.onStart();
      if(this.playlist == null) {
         this.playlist = Podcast35819_PlaylistManager.getSharedPlaylist();
      }

      if(this.playlist != null) {
         if(this.trackIndex != -1) {
            this.showTrack(this.trackIndex);
         } else {
            Intent intent = this.getIntent();
            if(intent != null) {
               int index = intent.getIntExtra("TRACK_INDEX", -1);
               if(index != -1) {
                  this.showTrack(index);
               }
            }
         }
      }

      // Read on every start, so a changed preference applies on return from the preferences
      // screen.
      this.playMode = PodcastPreferences.getDefaultPlayMode(this);
      if(!this.audioBound && !this.audioBindRequested) {
         this.audioBindRequested = true;
         // The audio service is only bound here, not started; a play request later starts it
         // through startAndBindAudio.
         Intent audioIntent = new Intent("com.mivorio.dev453956.app918959.audio.action.START", null, this.getApplicationContext(), AudioService.class);
         audioIntent.putExtra("com.mivorio.dev453956.app918959.extra.PLAYER_TYPE", 2);
         this.bindService(audioIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
      }

      // The cache service is started as well as bound, with BIND_IMPORTANT; when it is already
      // bound, only the cache files are opened and merged again.
      if(!this.cacheBound && !this.cacheBindRequested) {
         this.cacheBindRequested = true;
         Intent cacheIntent = new Intent("com.mivorio.dev453956.app918959.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
         this.startService(cacheIntent);
         this.bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
      } else if(this.cacheBound && this.cacheService != null) {
         this.cacheService.openCache("audio_cache.dat");
         this.cacheService.mergeAndDelete("Podcast35819_cache.dat");
      }

      // Each receiver is registered only when its field is null, and onStop unregisters and clears
      // it, so a start never registers a second copy.
      if(this.audioReceiver == null) {
         IntentFilter audioFilter = new IntentFilter("com.mivorio.dev453956.app918959.broadcast.STATE_CHANGED");
         audioFilter.addAction("com.mivorio.dev453956.app918959.broadcast.NOW_PLAYING_TEXT_CHANGED");
         audioFilter.addAction("com.mivorio.dev453956.app918959.broadcast.POSITION_CHANGED");
         audioFilter.addAction("com.mivorio.dev453956.app918959.broadcast.TRACK_CHANGED");
         audioFilter.addAction("com.mivorio.dev453956.app918959.broadcast.ERROR");
         audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.audioReceiver = new AudioServiceReceiver();
         if(this.audioReceiver != null) {
            this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
         }
      }

      if(this.downloaderReceiver == null) {
         IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev453956.app918959.FileDownloader.broadcast.DOWNLOADED");
         downloaderFilter.addAction("com.mivorio.dev453956.app918959.FileDownloader.broadcast.PROGRESS");
         downloaderFilter.addAction("com.mivorio.dev453956.app918959.FileDownloader.broadcast.CANCELLED");
         downloaderFilter.addAction("com.mivorio.dev453956.app918959.FileDownloader.broadcast.ERROR");
         downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.downloaderReceiver = new FileDownloaderReceiver();
         if(this.downloaderReceiver != null) {
            this.broadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
         }
      }

      if(this.cacheReceiver == null) {
         IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev453956.app918959.AudioCache.broadcast.DOWNLOADED");
         cacheFilter.addAction("com.mivorio.dev453956.app918959.AudioCache.broadcast.STATUS_CHANGE");
         cacheFilter.addAction("com.mivorio.dev453956.app918959.AudioCache.broadcast.ALREADY_IN_CACHE");
         cacheFilter.addAction("com.mivorio.dev453956.app918959.AudioCache.broadcast.DELETED");
         cacheFilter.addAction("com.mivorio.dev453956.app918959.AudioCache.broadcast.CANCELLED");
         cacheFilter.addAction("com.mivorio.dev453956.app918959.AudioCache.broadcast.ERROR");
         cacheFilter.addAction("com.mivorio.dev453956.app918959.AudioCache.broadcast.LOADED");
         cacheFilter.addAction("com.mivorio.dev453956.app918959.AudioCache.broadcast.DOWNLOADING");
         cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.cacheReceiver = new AudioCacheServiceReceiver();
         if(this.cacheReceiver != null) {
            this.broadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
         }
      }

      this.updateProgressBar();
   }

   @Override
   public void onStop() {
      super.onStop();
      // The cache save is requested before unbinding, while cacheService is still set.
      AudioCacheService.requestCacheSave(this, this.cacheService);
      if(this.audioBound) {
         this.unbindService(this.audioConnection);
         this.audioBound = false;
         this.audioBindRequested = false;
         this.audioService = null;
      }

      if(this.cacheBound) {
         this.unbindService(this.cacheConnection);
         this.cacheBound = false;
         this.cacheBindRequested = false;
         this.cacheService = null;
      }

      if(this.audioReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.audioReceiver);
         this.audioReceiver = null;
      }

      if(this.downloaderReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
         this.downloaderReceiver = null;
      }

      if(this.cacheReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.cacheReceiver);
         this.cacheReceiver = null;
      }

      // The views cached in these two fields are dropped so the next start looks them up again.
      this.statusText = null;
      this.seekBar = null;
   }

   /**
    * Reacts to progress, cancel and error broadcasts from the file downloader, only for the shown
    * episode's URL.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("com.mivorio.dev453956.app918959.FileDownloader.broadcast.PROGRESS".equals(action)) {
            String url = intent.getStringExtra("com.mivorio.dev453956.app918959.extra.FROM_URI");
            if(url != null && url.length() > 0 && url.equals(Podcast35819_Episode.this.getCurrentFilePath())) {
               long progressBytes = intent.getLongExtra("com.mivorio.dev453956.app918959.extra.PROGRESS_BYTES", 0L);
               long totalBytes = intent.getLongExtra("com.mivorio.dev453956.app918959.extra.TOTAL_BYTES", 0L);
               // With a known total, the text reads downloaded of total and the bar uses
               // FormatUtils.scaleToInt of both byte counts; the bar hides once progress reaches
               // the maximum. A total of 0 shows only the downloaded bytes and leaves the bar as
               // it is.
               if(totalBytes > 0L) {
                  Podcast35819_Episode.this.setStatusMessage(com.mivorio.dev453956.app918959.FormatUtils.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                  int progress = com.mivorio.dev453956.app918959.FormatUtils.scaleToInt(progressBytes);
                  int max = com.mivorio.dev453956.app918959.FormatUtils.scaleToInt(totalBytes);
                  if(Podcast35819_Episode.this.downloadProgress == null) {
                     Podcast35819_Episode.this.downloadProgress = (ProgressBar)Podcast35819_Episode.this.findViewById(R.id.download_progress);
                  }

                  if(Podcast35819_Episode.this.downloadProgress != null) {
                     Podcast35819_Episode.this.downloadProgress.setMax(max);
                     Podcast35819_Episode.this.downloadProgress.setProgress(progress);
                     int visibility;
                     if(progress < max) {
                        visibility = View.VISIBLE;
                     } else {
                        visibility = View.GONE;
                     }

                     Podcast35819_Episode.this.downloadProgress.setVisibility(visibility);
                  }
               } else {
                  Podcast35819_Episode.this.setStatusMessage(com.mivorio.dev453956.app918959.FormatUtils.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
               }

               Podcast35819_Episode.this.updateDownloadMenuItems();
            }
         } else if("com.mivorio.dev453956.app918959.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String url = intent.getStringExtra("com.mivorio.dev453956.app918959.extra.FROM_URI");
            if(url != null && url.length() > 0 && url.equals(Podcast35819_Episode.this.getCurrentFilePath())) {
               Podcast35819_Episode.this.updateStatusText(CacheItem.Status.CANCELLED);
               Podcast35819_Episode.this.hideDownloadProgress();
               Podcast35819_Episode.this.updateDownloadMenuItems();
            }
         } else if("com.mivorio.dev453956.app918959.FileDownloader.broadcast.ERROR".equals(action)) {
            String url = intent.getStringExtra("com.mivorio.dev453956.app918959.extra.FROM_URI");
            if(url != null && url.length() > 0 && url.equals(Podcast35819_Episode.this.getCurrentFilePath())) {
               String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app918959.extra.ERROR_MESSAGE");
               // A non-empty error message from the broadcast is shown in full; otherwise the
               // generic ERROR label is used.
               if(errorMessage != null && errorMessage.length() > 0) {
                  Podcast35819_Episode.this.setStatusMessage(context.getString(R.string.error_message, new Object[]{errorMessage}));
               } else {
                  Podcast35819_Episode.this.updateStatusText(CacheItem.Status.ERROR);
               }

               Podcast35819_Episode.this.hideDownloadProgress();
               Podcast35819_Episode.this.updateDownloadMenuItems();
            }
         }
      }
   }

   /**
    * Reacts to cache service broadcasts. LOADED of either cache file and DOWNLOADING refresh the
    * menus. DOWNLOADED and ALREADY_IN_CACHE share the final branch. ERROR and STATUS_CHANGE read
    * the URL from the FILE extra, the others from FROM_URI.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("com.mivorio.dev453956.app918959.AudioCache.broadcast.LOADED".equals(action)) {
            String fileName = intent.getStringExtra("com.mivorio.dev453956.app918959.extra.FILENAME");
            if(fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast35819_cache.dat"))) {
               Podcast35819_Episode.this.updateDownloadMenuItems();
            }
         } else if("com.mivorio.dev453956.app918959.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            String url = intent.getStringExtra("com.mivorio.dev453956.app918959.extra.FROM_URI");
            if(url != null && url.length() > 0 && url.equals(Podcast35819_Episode.this.getCurrentFilePath())) {
               Podcast35819_Episode.this.updateDownloadMenuItems();
            }
         } else if(!"com.mivorio.dev453956.app918959.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.mivorio.dev453956.app918959.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            if("com.mivorio.dev453956.app918959.AudioCache.broadcast.DELETED".equals(action)) {
               String url = intent.getStringExtra("com.mivorio.dev453956.app918959.extra.FROM_URI");
               if(url != null && url.length() > 0 && url.equals(Podcast35819_Episode.this.getCurrentFilePath())) {
                  Podcast35819_Episode.this.setStatusMessage(context.getString(R.string.status_deleted));
                  // After a delete, "deleted" stays on screen for 4500 ms; then the line shows
                  // PLAYING or PAUSED from the audio service, or else the cache status, and the
                  // menus are refreshed.
                  if(Podcast35819_Episode.this.handler != null) {
                     Podcast35819_Episode.this.handler.postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                           if(Podcast35819_Episode.this.audioService != null) {
                              if(Podcast35819_Episode.this.audioService.isPlaying()) {
                                 Podcast35819_Episode.this.updateStatusText(CacheItem.Status.PLAYING);
                              } else if(Podcast35819_Episode.this.audioService.isPaused()) {
                                 Podcast35819_Episode.this.updateStatusText(CacheItem.Status.PAUSED);
                              } else if(Podcast35819_Episode.this.cacheService != null) {
                                 Podcast35819_Episode.this.updateStatusText(Podcast35819_Episode.this.cacheService.getStatus(Podcast35819_Episode.this.getCurrentFilePath()));
                              }
                           } else if(Podcast35819_Episode.this.cacheService != null) {
                              Podcast35819_Episode.this.updateStatusText(Podcast35819_Episode.this.cacheService.getStatus(Podcast35819_Episode.this.getCurrentFilePath()));
                           }

                           Podcast35819_Episode.this.updateDownloadMenuItems();
                        }
                     }, 4500L);
                  }

                  Toast.makeText(Podcast35819_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
               }
            } else if("com.mivorio.dev453956.app918959.AudioCache.broadcast.CANCELLED".equals(action)) {
               String url = intent.getStringExtra("com.mivorio.dev453956.app918959.extra.FROM_URI");
               if(url != null && url.length() > 0 && url.equals(Podcast35819_Episode.this.getCurrentFilePath())) {
                  Podcast35819_Episode.this.updateStatusText(CacheItem.Status.CANCELLED);
                  Podcast35819_Episode.this.updateDownloadMenuItems();
               }
            } else if("com.mivorio.dev453956.app918959.AudioCache.broadcast.ERROR".equals(action)) {
               String url = intent.getStringExtra("com.mivorio.dev453956.app918959.extra.FILE");
               if(url != null && url.length() > 0 && url.equals(Podcast35819_Episode.this.getCurrentFilePath())) {
                  String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app918959.extra.ERROR_MESSAGE");
                  if(errorMessage != null && errorMessage.length() > 0) {
                     Podcast35819_Episode.this.setStatusMessage(context.getString(R.string.error_message, new Object[]{errorMessage}));
                  } else {
                     Podcast35819_Episode.this.updateStatusText(CacheItem.Status.ERROR);
                  }

                  Podcast35819_Episode.this.updateDownloadMenuItems();
               }
            } else if("com.mivorio.dev453956.app918959.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
               String url = intent.getStringExtra("com.mivorio.dev453956.app918959.extra.FILE");
               if(url != null && url.length() > 0 && url.equals(Podcast35819_Episode.this.getCurrentFilePath())) {
                  String statusName = intent.getStringExtra("com.mivorio.dev453956.app918959.extra.STATUS");
                  if(statusName != null) {
                     // valueOf needs an exact constant name of CacheItem.Status and throws
                     // IllegalArgumentException for any other string.
                     CacheItem.Status status = CacheItem.Status.valueOf(statusName);
                     Podcast35819_Episode.this.updateStatusText(status);
                     Podcast35819_Episode.this.updateDownloadMenuItems();
                  }
               }
            }
         } else {
            // The file is in the cache: the bar is hidden and the status set to DOWNLOADED; with
            // the audio service bound its position is stored alongside, otherwise a position of -1
            // means only the status is stored.
            String url = intent.getStringExtra("com.mivorio.dev453956.app918959.extra.FROM_URI");
            if(url != null && url.length() > 0 && url.equals(Podcast35819_Episode.this.getCurrentFilePath())) {
               Podcast35819_Episode.this.hideDownloadProgress();
               Podcast35819_Episode.this.updateDownloadMenuItems();
               Podcast35819_Episode.this.updateStatusText(CacheItem.Status.DOWNLOADED);
               if(url != null && Podcast35819_Episode.this.cacheService != null && Podcast35819_Episode.this.playlist != null) {
                  int position;
                  if(Podcast35819_Episode.this.audioService != null) {
                     position = Podcast35819_Episode.this.audioService.getPosition();
                  } else {
                     position = -1;
                  }

                  if(position != -1) {
                     Podcast35819_Episode.this.cacheService.updateProgress(url, position, CacheItem.Status.DOWNLOADED);
                  } else {
                     Podcast35819_Episode.this.cacheService.setStatus(url, CacheItem.Status.DOWNLOADED);
                  }
               }
            }
         }
      }
   }

   /**
    * Reacts to audio service broadcasts. State changes count only for player type 2 when the
    * playlist's current index is the shown track and the broadcast item matches it; any other
    * state change resets the screen to the stopped look. NOW_PLAYING_TEXT_CHANGED has no effect
    * here.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("com.mivorio.dev453956.app918959.broadcast.STATE_CHANGED".equals(action)) {
            String stateName = intent.getStringExtra("com.mivorio.dev453956.app918959.extra.STATE");
            int type = intent.getIntExtra("com.mivorio.dev453956.app918959.extra.PLAYER_TYPE", 0);
            AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev453956.app918959.extra.CURRENT_ITEM");
            boolean isCurrent;
            if(type == 2 && Podcast35819_Episode.this.playlist != null && currentItem != null && Podcast35819_Episode.this.playlist.getIndex() == Podcast35819_Episode.this.trackIndex && currentItem.isSameItem(Podcast35819_Episode.this.playlist.getCurrentItem())) {
               isCurrent = true;
            } else {
               isCurrent = false;
            }

            if(isCurrent) {
               AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
               Podcast35819_Episode.this.setPlayingControls(state == AudioService.PlayerState.Playing);
               CacheItem.Status status;
               if(state == AudioService.PlayerState.Playing) {
                  Podcast35819_Episode.this.updateProgressBar();
                  Podcast35819_Episode.this.stopBlinking();
                  status = Podcast35819_Episode.this.resolveCacheState(Podcast35819_Episode.this.getCurrentFilePath(), CacheItem.Status.PLAYING);
               } else if(state == AudioService.PlayerState.Paused) {
                  Podcast35819_Episode.this.startBlinking();
                  status = CacheItem.Status.PAUSED;
               } else {
                  if(state != AudioService.PlayerState.Stopped) {
                     if(state == AudioService.PlayerState.Preparing) {
                        Podcast35819_Episode.this.stopBlinking();
                        if(Podcast35819_Episode.this.playlist != null) {
                           AudioItem item = Podcast35819_Episode.this.playlist.getItem(Podcast35819_Episode.this.trackIndex);
                           if(item != null && item.isRemote() && (Podcast35819_Episode.this.cacheService == null || !Podcast35819_Episode.this.cacheService.isDownloaded(item.uri))) {
                              Podcast35819_Episode.this.setStatusMessage(Podcast35819_Episode.this.getString(R.string.buffering));
                           }
                        }
                     }

                     return;
                  }

                  // A Stopped state gets the same handling as in syncWithAudioService: progress
                  // reset, blink stopped, and a cache status or STOPPED shown.
                  Podcast35819_Episode.this.resetProgress();
                  Podcast35819_Episode.this.stopBlinking();
                  status = Podcast35819_Episode.this.resolveCacheState(Podcast35819_Episode.this.getCurrentFilePath(), CacheItem.Status.STOPPED);
               }

               Podcast35819_Episode.this.updateStatusText(status);
               // Playback that just started may leave another track shown, so the go-to-track item
               // is rechecked.
               if(AudioService.PlayerState.valueOf(stateName) == AudioService.PlayerState.Playing) {
                  Podcast35819_Episode.this.updateGotoTrackItem();
               }
            } else {
               Podcast35819_Episode.this.resetProgress();
               Podcast35819_Episode.this.setPlayingControls(false);
               Podcast35819_Episode.this.stopBlinking();
            }

            return;
         }

         if("com.mivorio.dev453956.app918959.broadcast.POSITION_CHANGED".equals(action)) {
            String url = intent.getStringExtra("com.mivorio.dev453956.app918959.extra.FILE");
            // Position updates for the shown episode move the bar and text and are saved in the
            // cache, so the position is kept even if the app stops.
            if(Podcast35819_Episode.this.matchesPlayingItem(url)) {
               int position = intent.getIntExtra("com.mivorio.dev453956.app918959.extra.SEEK_POSITION", 0);
               if(Podcast35819_Episode.this.getSeekBar() != null) {
                  Podcast35819_Episode.this.seekBar.setProgress(position);
                  Podcast35819_Episode.this.setCurrentTimeText(com.mivorio.dev453956.app918959.FormatUtils.formatTime(position));
               }

               if(Podcast35819_Episode.this.cacheService != null) {
                  Podcast35819_Episode.this.cacheService.setProgress(url, position);
               }
            }

            return;
         }

         if(!"com.mivorio.dev453956.app918959.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            if("com.mivorio.dev453956.app918959.broadcast.TRACK_CHANGED".equals(action)) {
               int index = intent.getIntExtra("com.mivorio.dev453956.app918959.extra.TRACK_INDEX", -1);
               // The service moved to another track; the screen follows unless that index is
               // already shown.
               if(index != Podcast35819_Episode.this.trackIndex) {
                  Podcast35819_Episode.this.showTrack(index);
               }

               return;
            }

            // Errors from the audio service are shown only while the service is bound.
            if("com.mivorio.dev453956.app918959.broadcast.ERROR".equals(action) && Podcast35819_Episode.this.audioService != null) {
               Podcast35819_Episode.this.updateStatusText(CacheItem.Status.ERROR);
            }
         }
      }
   }

   final class PauseClickListener implements View.OnClickListener {
      @Override
      public final void onClick(View view) {
         // Pauses only when the service is on the shown track, as pausePlayback checks.
         Podcast35819_Episode.this.pausePlayback();
      }
   }

   final class PlayClickListener implements View.OnClickListener {
      @Override
      public final void onClick(View view) {
         // Plays the shown episode in the preferred mode.
         Podcast35819_Episode.this.playEpisode(Podcast35819_Episode.this.playMode);
         Podcast35819_Episode.this.getActivityTitleForAnalytics();
      }
   }
}
