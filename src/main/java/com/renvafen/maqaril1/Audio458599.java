/*
 * An activity that shows a playlist of audio tracks and controls playback through a bound
 * AudioService, while a bound AudioCacheService keeps track of downloaded copies of the tracks.
 * The playlist is either built straight from string-array resources or loaded and expanded by
 * Audio458599_PlaylistManager, which replies with local broadcasts handled by
 * PlaylistManagerReceiver. Play, pause, seek and mode changes go to the service as intents or
 * direct calls, and the service's own broadcasts update the seek bar, title and buttons through
 * AudioServiceReceiver. onStart binds both services and registers the receivers, and onStop saves
 * the playlist, unbinds and unregisters, so the connection-backed fields are only dependable
 * between those two calls. A per-track context menu sets ringtones, shares, shows track info in a
 * dialog, and starts, queues, cancels or clears cached downloads.
 */
package com.renvafen.maqaril1;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * It implements the view click listener and the two PlaylistAdapter callbacks itself, so the
 * buttons wired in onCreate and the rows of the adapter built in refreshAdapter all report back to
 * this same instance.
 */
public class Audio458599 extends AndromoActivity implements View.OnClickListener,
                                                            PlaylistAdapter.OnItemClickListener,
                                                            PlaylistAdapter.OnItemContextMenuListener
{
    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance shares one Helper; isParentReachable asks it whether the
     * "material" option is enabled for this activity.
     */
    private static AndromoActivity.Helper helper = new AndromoActivity.Helper();

    /**
     * Request codes 1 to 3 are passed to requestPermissions and come back in
     * onRequestPermissionsResult, and setRingtoneWithPermission also uses them to choose the
     * ringtone, notification or alarm sound type.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;
    /**
     * Request code for the system write-settings screen, which is started with
     * startActivityForResult; onActivityResult only acts on this value, so it must stay different
     * from the three permission request codes.
     */
    private static final int SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog; the progress dialog
     * (3) stays up while track info is fetched and is then removed and replaced by the info dialog
     * (2).
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int TRACK_INFO_PROGRESS = 3;

    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle; it is compared with the no_track string to decide whether
     * the title needs refreshing, and it is saved and restored across recreation under
     * "StatusText".
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy; binding finishes asynchronously after
     * onStart, so almost every method tests it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A new task is created each time the cache service connects and is cancelled in onStop, so at
     * most one sync run belongs to the current start/stop cycle.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog; onPrepareDialog fills its views and onSaveInstanceState reads
     * its ScrollView position, so it is only meaningful after the info dialog has been created
     * once.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView; reset to 0 for each newly fetched item and
     * reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track info dialog, kept in fields rather than only in views so
     * onSaveInstanceState can store it and onPrepareDialog can refill a recreated dialog; an empty
     * or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; it is non-null while the progress dialog is up, saved
     * as a Parcelable in onSaveInstanceState and read back in onCreate, where it also marks the
     * track info as being restored.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch for the info dialog; it is cancelled when the progress dialog is cancelled
     * or the activity is destroyed, and set back to null once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by hasNewHtml with an item's URL to decide whether a live stream's status page must
     * be fetched again; volatile so a value written on one thread is seen on others.
     */
    volatile String lastFetchedHtml;
    /**
     * True when a saved playlist file exists; it decides whether onStop saves the playlist,
     * whether onRestart reloads or re-expands it, and it survives recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the service and the playlist are ready; onCreate sets
     * it to false, and refreshAdapter and onServiceConnected clear it after acting on it.
     */
    private boolean autoPlayPending;
    private boolean retainedState;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item whose action view is expanded to show progress; it stays null until
     * onCreateOptionsMenu runs, which is why showRefreshProgress may have to defer through
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the options menu existed;
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set when a saved playlist exists, because
     * only then can the playlist be expanded again.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog should show data; onPrepareDialog fills the views only when it is
     * set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list; it can be replaced by a loaded or expanded playlist, or by
     * the service's own copy when both describe the same list.
     */
    private Playlist playlist;
    private StatusListener cacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Position of this class in the activity_000_classes array, or -1 when it is not found; share
     * actions pass it to ActivityTitles.getTitle when no track text is available.
     */
    int activityIndex = -1;
    /**
     * The request code and track index carried across the permission dialogs and the system
     * settings screen; -1 in either means nothing is pending, and every exit path of the flow
     * resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the current toast
     * instead of creating another one.
     */
    private Toast toast = null;
    /**
     * Tints for the playback controls (primary) and the shuffle and repeat indicators in their
     * inactive state (secondary); applyToolbarTint replaces both once the toolbar colours are
     * known.
     */
    private int primaryTint = 0xdfffffff;
    private int secondaryTint = 0xdfffffff;
    /**
     * serviceBound follows the connection callbacks, while serviceBindRequested stops onStart from
     * binding again while a bind is still pending; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Flags that gate the context menu items and the share action; they start true and nothing in
     * this class changes them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Whether the next blink tick shows the current time; it flips on every tick of blinkTimer.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the looper of the thread that constructs the activity, and used to post dialog
     * work from fetch callbacks onto that thread.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1; whichever of
     * onServiceConnected and refreshAdapter first has both the service and the playlist plays it
     * and resets it.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for AudioService; onStart binds it with a START intent and playTrack binds it
     * with a play intent if no binding exists yet.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when AudioService registers itself with the system
            LocalBinder binder = (LocalBinder)service;
            audioService = (AudioService)binder.service.get();
            // serviceBound is set even when get() returned null, so the code that follows tests
            // audioService itself rather than this flag.
            serviceBound = true;

            // Now that the service can be read, the seek bar, times, title and play/pause buttons
            // are brought in line with it before any playlist handover.
            updatePlaybackUi();

            // A service paused on this same playlist starts the time blinking, matching what
            // AudioServiceReceiver does when a Paused broadcast arrives.
            if ((audioService != null) && isPlayingCurrentPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlink();
            }

            // Use the service's playlist instead
            if ((playlist != null) && (audioService != null)) {
                // When the service has no playlist or an empty one, it is given ours, with
                // startIndex 0 and resume-on-load off, so it has something to play when the user
                // presses play.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumeOnLoad(false);
                }
                else {
                    // If service's playlist is the same as ours, reuse it (so we don't lose the
                    // current track or listening position). This will happen if the user pressed
                    // the Home button while the audio was still playing, then returned here later.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's object keeps its current index and player state;
                        // the adapter is switched to the same object so the list and the service
                        // agree on which row is playing.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setResumeOnLoad(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit track from the launching intent takes priority over autoPlayPending;
                // both are cleared here so refreshAdapter does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The shuffle and repeat indicators are refreshed from the saved preferences on every
            // connection, whether or not a playlist was handed over.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; it is bound on every onStart and unbound on every onStop.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when AudioCacheService registers itself
            LocalBinder binder = (LocalBinder)service;
            audioCacheService = (AudioCacheService)binder.service.get();
            cacheBound = true;

            // Switch the cache service over to the shared cache file
            AudioCacheService cacheService = audioCacheService;
            // Three cases: with no cache loaded it switches straight to the shared file; with a
            // loaded cache that has no file name it switches passing true; with a cache loaded
            // under another name it first saves and unloads that file. Nothing happens when the
            // shared file is already current.
            String cacheFilename = "audio_cache.dat";
            if (cacheFilename.length() > 0) {
                if (cacheService.currentCache != null) {
                    if (!cacheFilename.equals(cacheService.currentFilename)) {
                        if ((cacheService.currentFilename == null) || (cacheService.currentFilename.length() <= 0)) {
                            cacheService.switchToFile(cacheFilename, true);
                        }
                        else {
                            cacheService.saveCache(cacheService.currentFilename);
                            cacheService.unloadCache(cacheService.currentFilename);
                            cacheService.switchToFile(cacheFilename, false);
                        }
                    }
                }
                else {
                    cacheService.switchToFile(cacheFilename, false);
                }
            }

            // Merge this activity's own cache file into the shared one
            cacheService = audioCacheService;
            // The activity's own cache file is merged into the shared one by AudioCacheLoader,
            // with MERGE_AND_DELETE set; this is skipped when the file was marked as not found or
            // is already the current cache file.
            String activityCacheFilename = "Audio458599_cache.dat";
            if ((activityCacheFilename.length() > 0) && !AudioCacheService.isNotFoundMarked(cacheService, activityCacheFilename)
                    && !activityCacheFilename.equals(cacheService.currentFilename)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.renvafen.maqaril1.extra.FILENAME", activityCacheFilename);
                intent.putExtra("com.renvafen.maqaril1.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }

            // A new sync task starts on every connection; it reads activity.playlist and the cache
            // service from its background thread, and onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio458599.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // audioCacheService keeps its last reference here; only the flag and cacheListener are
            // cleared.
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Each tick flips currentTimeView between visible and invisible; startBlink posts the runnable
     * with the timer's interval and stopBlink removes it and forces the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // blinkVisible starts false, so the first tick after startBlink hides the time and
                // sets the flag, and the next tick shows it again.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms while the service reports that it is playing; the chain ends at
     * the first run after playback stops, or when audioService or seekBar is null (onStop clears
     * seekBar).
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has no position to report, so the text shows
                // 0:00 instead of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // Recursively call the progress updater
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for one item, wrapped in the listening_to string. With no title the
     * URL alone is used; otherwise the available artist, album and year are added in brackets, for
     * example title "Song", artist "A" and year "1999" give "Song (A, 1999)".
     */
    private String buildTrackText(AudioItem audioItem)
    {
        String sharedText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title == null) || (title.length() == 0)) {
                if ((audioItem.url != null) && (audioItem.url.length() > 0)) {
                    sharedText = audioItem.url;
                }
            }
            else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // Build the 'detail' string
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // Add the item's URL if there is one
                if (audioItem.showsUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.url;
                }

                sharedText = title;
            }
        }

        return getString(R.string.listening_to, sharedText);
    }

    /**
     * The second step of setting a sound: it checks the external-storage write permission and, if
     * it is granted, passes the track to setRingtoneOrSound with the type chosen by requestCode.
     * Otherwise it asks for the permission and returns, and the answer comes back through
     * onRequestPermissionsResult.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex)
    {
        // Stored first because the dialog listeners and the permission callback run later and read
        // these fields instead of the arguments.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Check for external storage permission prior to saving
        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests a rationale, this activity's own confirm dialog is shown
            // first; only its positive button goes on to the real permission request, using the
            // stored pendingRequestCode.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Compose the user-friendly equivalent permission name
                String message = getString(R.string.file_save_permission_request);

                // Display a dialog box asking the user if they wish to set the permission
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                ActivityCompat.requestPermissions(Audio458599.this, new String[]{ permission }, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE: // User cancelled the dialog
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                // Create a listener for the "cancel" event
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, clickListener, cancelListener);
            }
            else {
                // After the user sees the standard system dialog, the activity will invoke the
                // onRequestPermissionsResult() callback method
                String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
                // The request code passed here comes back in onRequestPermissionsResult, which
                // chooses the sound type from it and takes the track from pendingTrackIndex.
                ActivityCompat.requestPermissions(this, new String[]{ permission }, requestCode);
            }
            // The pending fields are left set on this path, since the permission callback still
            // needs the track index.
            return;
        }

        // The permission has already been granted, so the app can save the file
        switch (requestCode) {
            // Any other code does nothing.
            case RINGTONE_PERMISSION_REQUEST:
                setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case NOTIFICATION_PERMISSION_REQUEST:
                setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case ALARM_PERMISSION_REQUEST:
                setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // On the granted path the work has already been started, so nothing stays pending.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, accepting a saved copy no
     * older than loadPlaylistMaxAge milliseconds; the answer arrives later as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void requestPlaylistLoad(long loadPlaylistMaxAge)
    {
        // Load a playlist saved earlier...
        Intent intent = new Intent("com.renvafen.maqaril1.Audio458599.PlaylistManager.action.LOAD", null, this,
                Audio458599_PlaylistManager.class);
        intent.putExtra("com.renvafen.maqaril1.PlaylistManager.extra.FILENAME", "Audio458599_playlist.json");
        intent.putExtra("com.renvafen.maqaril1.PlaylistManager.extra.MAX_AGE_MILLISECS", loadPlaylistMaxAge);

        startService(intent);
    }

    /**
     * Fills the dialog fields for an item when no tags were read; only the title, stream details
     * and description can be set here.
     */
    private void setTrackInfo(AudioItem audioItem, ShoutcastInfo streamInfo)
    {
        String propsText;
        // The stream section is built only when streamInfo is non-null and is not the object
        // returned by ShoutcastInfo.empty(), compared by reference.
        if ((streamInfo != null) && (streamInfo != ShoutcastInfo.empty())) {
            // Build the shoutcast stream info details
            String lineSeparator = System.getProperty("line.separator");

            if (streamInfo.getName().length() > 0) {
                // For example, item title "Morning" and stream name "Radio" give "Morning", two
                // line separators, then "Radio".
                trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + streamInfo.getName();
            }
            else {
                trackInfoTitle = audioItem.title;
            }

            // Five lines separated by the platform line separator: online or offline status,
            // current and unique listeners, peak listeners, maximum listeners and bitrate.
            propsText = getString((streamInfo.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, streamInfo.bitrate);
        }
        else {
            trackInfoTitle = audioItem.title;
            propsText = "";
        }

        trackInfoShoutcast = propsText;

        // Set track info to defaults
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Called with a fetched stream result; the task and pending item are cleared on the calling
     * thread, and the dialog work is posted so it runs on the handler's thread whatever thread
     * delivered the result.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo streamInfo)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override public void run()
                {
                    // removeDialog discards the progress dialog rather than just hiding it, so the
                    // next showDialog(TRACK_INFO_PROGRESS) builds a new one and runs
                    // onPrepareDialog again.
                    removeDialog(TRACK_INFO_PROGRESS);
                    setTrackInfo(audioItem, streamInfo);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    hasNewHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * Static helpers that take the activity as an argument, so code holding only a reference to it
     * can reach these members.
     */
    static void showTrackInfo(Audio458599 owner, AudioItem audioItem, ShoutcastInfo streamInfo)
    {
        owner.showTrackInfo(audioItem, streamInfo);
    }

    static void clearPendingRequest(Audio458599 owner)
    {
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
    }

    static void resetTrackInfoState(Audio458599 owner)
    {
        owner.trackInfoScrollY = 0;
    }

    /**
     * Nothing to do here: the showDialog(TRACK_INFO_DIALOG) that follows fills the views through
     * onPrepareDialog.
     */
    static void updateTrackInfoDisplay(Audio458599 owner)
    {
    }

    /**
     * SHUFFLE keeps whichever drawable is already set and uses the primary tint; SEQUENTIAL and
     * any other value reset the shuffle icon and use the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int color;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryTint;
                    break;

                case SHUFFLE:
                    color = primaryTint;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryTint;
                    break;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the shuffle mode to both the shown playlist and the service's playlist, saves it
     * under "PLAYLIST_MODE" (which getShuffleMode reads), updates the indicator and shows the
     * message if one is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // Switching to SHUFFLE reshuffles the shown playlist, so a new order is produced each
            // time shuffle is turned on.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.reshuffle();
            }
        }

        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse our shuffle order so both playlists play in the same order
                boolean setShuffleOrder = false;
                if (playlist != null) {
                    if (playlist.shuffleOrder != null) {
                        // The order is shared only when the sizes agree or the service list is
                        // empty; for example, an order of 3 indices is copied to a service list of
                        // 3 items, but a service list of 4 items is reshuffled on its own.
                        if ((currentPlaylist.items == null) || (currentPlaylist.items.size() == 0)
                                || (playlist.shuffleOrder.size() == currentPlaylist.items.size())) {
                            // A new ArrayList is made so that reshuffling one playlist later does
                            // not change the other's order.
                            currentPlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                            setShuffleOrder = true;
                        }
                    }
                }

                if (!setShuffleOrder) {
                    currentPlaylist.reshuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value straight
                // away.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon with the secondary tint, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both with the primary tint; any other value returns early after
     * setting its own secondary filter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;

            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryTint;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryTint;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = primaryTint;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and to the shown playlist, then saves it under "REPEAT_MODE",
     * which getRepeatMode reads on later calls, even after a restart.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Both buttons share clickListener, so the listener must switch on which; the back key or a
     * touch outside goes to cancelListener instead, so both listeners have to reset any pending
     * state.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener);
        // Add a "cancel" button that uses the same listener
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Playing only counts when the service plays this playlist, so another playlist playing in
        // the background still shows the play button here.
        playing = (playing && isPlayingCurrentPlaylist());

        // The buttons are looked up lazily and cached; exactly one of play and pause ends up
        // visible, and the other is GONE.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the path is null or empty; otherwise the
     * service turns the stored path into a full file path, which is then checked on disk.
     */
    private boolean cacheFileExists(String path)
    {
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * True for any non-null value that differs from lastFetchedHtml; null is never treated as new.
     */
    private boolean hasNewHtml(String html)
    {
        return (html != null) && !html.equals(lastFetchedHtml);
    }

    /**
     * The first step of setting a sound on devices that need it: a confirm dialog leads to the
     * system write-settings screen for this package, and onActivityResult continues with
     * setRingtoneWithPermission once canWriteSettings returns true.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Create a listener for the dialog box confirmation button
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package name is written out here, so it must match the app's package
                        // for the settings screen to open on this app.
                        intent.setData(Uri.parse("package:com.renvafen.maqaril1"));
                        startActivityForResult(intent, SETTINGS_PERMISSION_REQUEST);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE: // User cancelled the dialog
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        // Create a listener for the "cancel" event
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        // Compose the user-friendly equivalent permission name
        String message = getString(R.string.write_settings_permission_request);

        // Display a dialog box asking the user if they wish to set the permission
        showConfirmDialog(message, clickListener, cancelListener);
    }

    // Point the service at the new playlist, keeping the currently playing track selected
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // When the service is playing another object that describes the same list as newPlaylist,
        // the current index of newPlaylist is moved to the track the service is playing, so a
        // reload that reorders tracks does not change the selection. A list that is not the same
        // is left alone and not handed to the service.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareSync();

                // Same object means identical; otherwise ten fields are compared with
                // ObjectUtils.equal, and a null shown playlist never counts as identical.
                boolean identical = true;
                if (playlist != servicePlaylist) {
                    if (playlist != null) {
                        Playlist other = playlist;
                        if (!ObjectUtils.equal(servicePlaylist.key, other.key)
                                || !ObjectUtils.equal(servicePlaylist.name, other.name)
                                || !ObjectUtils.equal(servicePlaylist.title, other.title)
                                || !ObjectUtils.equal(servicePlaylist.folder, other.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, other.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.expandMode, other.expandMode)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, other.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.className, other.className)
                                || !ObjectUtils.equal(servicePlaylist.items, other.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, other.shuffleOrder)) {
                            identical = false;
                        }
                    }
                    else {
                        identical = false;
                    }
                }

                if (!identical) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Make sure the playlist position points to the same file even if the
                    // track index got shifted
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The index is only searched for again when it is -1 or no longer points at
                    // the service's current item.
                    if ((currentIndex == -1)
                            || !AudioItem.isSameItem(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        currentIndex = -1;
                        if (serviceItem != null) {
                            // Try to find the currently playing track
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    // An exact match is tried first and a case-insensitive URL
                                    // match second; for example, if the playing track moved from
                                    // row 3 to row 5 in the reloaded list, row 3 no longer matches
                                    // and the search finds 5.
                                    if (serviceItem.equals(newPlaylist.items.get(i))) {
                                        currentIndex = i;
                                        break;
                                    }
                                }
                            }

                            if (currentIndex == -1) {
                                // Try one more time, but use the URL for a match
                                String url = serviceItem.url;
                                if ((newPlaylist.items != null) && (url != null)) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
                                            currentIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // A failed search leaves currentIndex at -1, and then newPlaylist keeps its
                    // own index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Copying the player state lets the list show the correct playing or paused status
                // for the selected row.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached both after a sync and when the service had no playlist, so in either case
            // the service ends up with newPlaylist starting at index 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String message)
    {
        // Null or empty messages are ignored; otherwise the shared toast gets the new text and is
        // shown.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the primary and secondary tints and applies them to every control. -1 means no swatch
     * colour, so the primary tint comes from the toolbar theme when one is set, or keeps its
     * previous value; the secondary tint is taken from the toolbar theme with the primary tint as
     * its fallback.
     */
    private void applyToolbarTint(int swatchTextColor)
    {
        // Set the default tint for the playback buttons
        if (swatchTextColor == -1) {
            int themeResId = ThemeUtils.getThemeRef(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                swatchTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeResId));
                primaryTint = swatchTextColor;
            }
        }
        else {
            primaryTint = swatchTextColor;
        }

        // The secondary tint starts equal to the primary, so without a toolbar theme the
        // indicators look the same as the buttons.
        secondaryTint = primaryTint;

        // If the toolbar has its own theme, derive the indicator tint from it
        int themeResId = ThemeUtils.getThemeRef(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryTint = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeResId), primaryTint);
        }

        // Tint the playback buttons
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        // Tint the playlist indicators
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
    }

    /**
     * The last step of setting a sound: after checks for mounted storage, a playlist, a valid
     * item, a non-live item and phone service for ringtones, it starts SetRingtoneService with the
     * item, the playlist folder and the RingtoneManager type; each failed check shows a toast and
     * stops.
     */
    private void setRingtoneOrSound(int index, int saveRingtoneType)
    {
        // Android will crash if the external storage isn't mounted, so perform a check
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // Live streams cannot be saved as a sound, so they are turned away with a
                    // message that names the requested type.
                    if (item.source.isLiveStream()) {
                        String typeName = getTypeName(saveRingtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs phone service; notification and alarm sounds
                    // can still be set on devices without phone service.
                    if (!hasPhoneService() && (saveRingtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.renvafen.maqaril1.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.renvafen.maqaril1.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.renvafen.maqaril1.SetRingtoneService.RINGTONE_TYPE", saveRingtoneType);

                    startService(serviceIntent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String typeName = getTypeName(saveRingtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily and cached; the text is dropped if the layout has no total-time
     * view.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Selects the track, hands the shown playlist to the service and sends a play intent with
     * TRACK_INDEX. If the service is not bound, the same intent is used to bind, and the UI is
     * refreshed later in onServiceConnected rather than here.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        // The item is read from the adapter's playlist, so nothing is played before refreshAdapter
        // has attached an adapter, and recyclerView must already be set by onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (adapter.playlist != null) ? adapter.playlist.getItem(trackIndex) : null;
        }

        // Start playing current track
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResumeOnLoad(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.renvafen.maqaril1.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Force title to be updated
            trackTitleView = null;

            // audioService can be non-null while unbound (after onServiceDisconnected), so the
            // bind is requested again using this play intent.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Produces "audio_event" from the lower-cased type name and a fixed suffix.
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display string; any other value throws, and callers in
     * this class pass only the three types.
     */
    private String getTypeName(int ringtoneType)
    {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(id);
    }

    /**
     * statusText is updated even when the view is missing, so the saved state and later title
     * checks still see the latest text.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from resources through the playlist manager: an expander with the same
     * key and modes as onCreate is published with setCurrentPlaylist, then an EXPAND intent
     * carrying the four resource arrays asks the manager to expand and save it. The
     * PLAYLIST_EXPANDED broadcast later installs the result and hides the progress shown here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.renvafen.maqaril1.Audio458599.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio458599_PlaylistManager.class);

        Playlist.Expander expander = new Playlist.Expander(this);
        expander.key = "Audio458599/playlist_867633_367906_458599";

        // Set expand, repeat, and shuffle modes
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();

        // Set the class name
        expander.className = getClass().getName();

        Audio458599_PlaylistManager.setCurrentPlaylist(expander.build());

        // Trigger the playlist expander
        intent.putExtra("com.renvafen.maqaril1.PlaylistManager.extra.FILES_RES_ID", R.array.Audio458599_track_files);
        intent.putExtra("com.renvafen.maqaril1.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio458599_track_titles);
        intent.putExtra("com.renvafen.maqaril1.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio458599_track_descriptions);
        intent.putExtra("com.renvafen.maqaril1.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio458599_track_types);
        intent.putExtra("com.renvafen.maqaril1.PlaylistManager.extra.FILENAME", "Audio458599_playlist.json");
        intent.putExtra("com.renvafen.maqaril1.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Show the refresh progress meter (it will be hidden when the playlist has been expanded)
        showRefreshProgress();
    }

    /**
     * Attaches or updates the adapter for the current playlist, scrolls to the saved "listIndex"
     * row, and then runs any pending autoplay.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as its click and context-menu listener;
        // later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }

        // Start playback if requested and the service isn't busy with another playlist
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                // Playback starts only when the service is preparing, or is paused on a different
                // playlist; for example, with autoPlayTrack 2 and the service paused elsewhere,
                // track 2 plays, but if the service is already playing this list nothing starts
                // and the request is dropped.
                if (audioService.isPreparing() || (audioService.isPaused() && !matches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !matches)) {
                    playTrack(0);
                }
            }
            // Cleared whether or not playback started, so a pending autoplay is tried at most once
            // here.
            autoPlayPending = false;
        }
    }

    /**
     * The shared mode preferences file; savePosition and refreshAdapter use getPreferences
     * instead, which is a separate file private to this activity.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.renvafen.maqaril1.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Saved value first, defaulting to OFF; valueOf needs the stored text to be an exact constant
     * name, as setRepeatMode writes it with name().
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode retval = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            retval = Playlist.RepeatMode.valueOf(value);
        }

        // Only reached when getPrefs returned null, since a prefs lookup always yields a name; the
        // playlist, then the service, then OFF are used in that order.
        if (retval == null) {
            if (playlist != null) {
                retval = playlist.repeatMode;
            }
            else if (audioService != null) {
                retval = audioService.getRepeatMode();
            }
            else {
                retval = Playlist.RepeatMode.OFF;
            }
        }

        return retval;
    }

    /**
     * Same lookup as getRepeatMode, using "PLAYLIST_MODE" with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode retval = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            retval = Playlist.ShuffleMode.valueOf(value);
        }

        if (retval == null) {
            if (playlist != null) {
                retval = playlist.shuffleMode;
            }
            else if (audioService != null) {
                retval = audioService.getShuffleMode();
            }
            else {
                retval = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return retval;
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, along with the
     * playlist's player state and current index; refreshAdapter reads "listIndex" back to restore
     * the scroll.
     */
    private void savePosition()
    {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both sides exist and the service's playlist describes the same list as the
     * shown one, not necessarily the same object.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * From API 23 writing system settings needs an explicit grant that Settings.System.canWrite
     * reports; earlier versions grant it with the app's permissions, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as having phone service; only a phone type of NONE
     * counts as no phone service.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh action view when the menu item exists, otherwise remembers the request
     * for onCreateOptionsMenu.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void resetSeekBar()
    {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Collapses the refresh action and drops any deferred request, so a menu built later will not
     * show progress.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the controls in line with the service. When the service plays this playlist the seek
     * bar is enabled and filled from the service and a seek listener is installed; otherwise
     * everything is reset to 0:00 and no_track, blinking stops and the list is refreshed.
     */
    private void updatePlaybackUi()
    {
        // Looked up on every call rather than cached, because onStop sets seekBar to null.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only replaced when the view has not been found yet, no text has
                    // been set, or the text is still no_track, so an error or now-playing text set
                    // by a broadcast is kept.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second progressUpdater chain only while the service
                    // reports that it is playing.
                    if (audioService.isPlaying()) {
                        // Recursively call the progress updater to keep the progress bar in sync
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Seeks only for user drags while the service plays this playlist; the time text
                // follows the drag whenever the service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Reached when the service is missing or plays another playlist; the seek bar is
            // disabled so it cannot seek another playlist's track.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            // Clear blink timer
            stopBlink();

            // Update currently playing item's status
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is put in the manager's static slot before the SAVE intent starts, because the
     * intent itself only carries the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.renvafen.maqaril1.Audio458599.PlaylistManager.action.SAVE", null, this,
                Audio458599_PlaylistManager.class);
        intent.putExtra("com.renvafen.maqaril1.PlaylistManager.extra.FILENAME", "Audio458599_playlist.json");

        // Send the playlist to the playlist manager before requesting it to save...
        Audio458599_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void startBlink()
    {
        if (blinkTimer != null) {
            BlinkTimer timer = blinkTimer;
            // The running flag stops a second post while a blink is already scheduled.
            if (!timer.running) {
                timer.handler.postDelayed(timer.runnable, timer.interval);
                timer.running = true;
            }
        }
    }

    private void stopBlink()
    {
        // Nothing happens until currentTimeView has been found; otherwise the callbacks are
        // removed and the time is forced visible so it is not left hidden mid-blink.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            BlinkTimer timer = blinkTimer;
            timer.handler.removeCallbacks(timer.runnable);
            timer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators()
    {
        // Both indicators are read from the saved preferences, so they show the modes saved by
        // setPlaylistMode and setRepeatMode.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as the -1 RecyclerView uses for no position, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each item's group id names the action and its item id is the track index;
     * onContextItemSelected decodes both. Group 6 is info, 1 ringtone, 2 notification, 3 alarm and
     * 4 share.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                // Set context menu title to current track title
                menu.setHeaderTitle(item.title);
                // The info item is only added when the index gives an item; the sound and share
                // items are added for any valid index.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                // Otherwise, use the context menu's default title
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // If phone service is active on the device, display a "set ringtone" menu item
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio458599_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Class names of the parent level come from the same resource array that onCreate searches to
     * find activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Parent navigation depends on the shared helper's "material" setting rather than on this
        // instance.
        return helper.isEnabled(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the write-settings screen: if writing is now allowed and a request is pending, the
     * flow goes on to the storage permission step; otherwise the pending request is dropped. Other
     * request codes go straight to super.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case SETTINGS_PERMISSION_REQUEST: {
                // Check if the permission request was granted
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    // Permission request denied
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        // Each control is told apart by its view id; play, pause and stop need a bound service,
        // while prev and next can move the highlight without one.
        if (view != null) {
            int id = view.getId();
            Intent intent;

            if (id == R.id.play) {
                if (audioService != null) {
                    // The play button first hands over the shown playlist and then plays its
                    // current index, or 0 with no playlist, so this screen's list takes over from
                    // whatever the service was playing.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.renvafen.maqaril1.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.renvafen.maqaril1.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }

            else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }

            else if (id == R.id.stop) {
                // Stop playback
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }

            else if (id == R.id.prev) {
                // If the shown playlist is playing, ask the service to go to the previous track
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // Change highlighted track
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if (id == R.id.next) {
                // If the shown playlist is playing, ask the service to go to the next track
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // MANUAL advance moves the highlight forward the way a user skip does, without
                    // starting playback.
                    playlist.advance(Playlist.Advance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes using the saved value, so tapping twice returns to
                // the starting mode and each tap shows its own message.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }

            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

                // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
                // a message for the new mode.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the track index set in onCreateItemContextMenu, and -1 means the
        // item did not come from that menu.
        int id = item.getItemId();

        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent;
        int itemGroupId = item.getGroupId();
        switch (itemGroupId) {
            // Info only records the item and shows the progress dialog; onPrepareDialog for that
            // dialog starts the actual fetch.
            case 6:
                // Show the track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(TRACK_INFO_PROGRESS);
                    }
                }
                break;

            // Groups 1 to 3 share a two-step flow: where settings cannot be written yet, the
            // settings screen comes first and onActivityResult resumes; otherwise it goes straight
            // to the storage permission check and then setRingtoneOrSound.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RINGTONE_PERMISSION_REQUEST, id);
                    }
                    else {
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, id);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(NOTIFICATION_PERMISSION_REQUEST, id);
                    }
                    else {
                        requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, id);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(ALARM_PERMISSION_REQUEST, id);
                    }
                    else {
                        requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, id);
                    }
                }
                break;

            case 4:
                if (shareMenuEnabled) {
                    intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String sharedText = buildTrackText(audioItem);
                            // The share text is the item's text wrapped in listening_to; if that
                            // is empty the activity's title is used instead.
                            if (sharedText.length() == 0) {
                                // If still empty, use the title of the activity
                                sharedText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                            }

                            // Build the share Intent
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 11:
                // Download the item...
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    // Only cacheable items that are not live streams can be downloaded; other
                    // items fall through without any message.
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        // Each download needs its own request code, or else its PendingIntent
                        // would replace another one
                        int pendingIntentRequestCode = RequestCodes.next();

                        boolean autoDownload = true;
                        boolean preload = false;
                        Playlist currentPlaylist = playlist;
                        String autoPlayTitle = audioItem.title;

                        // Build the autoplay intent
                        Intent autoPlayIntent = new Intent("com.renvafen.maqaril1.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.renvafen.maqaril1.extra.TRACK_INDEX", id);
                        autoPlayIntent.putExtra("com.renvafen.maqaril1.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            autoPlayIntent.putExtra("com.renvafen.maqaril1.extra.PLAYLIST_ID", currentPlaylist.name);
                        }
                        autoPlayIntent.putExtra("com.renvafen.maqaril1.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio458599_PlaylistManager.getActionPrefix());
                        if ((autoPlayTitle != null) && !autoPlayTitle.isEmpty()) {
                            autoPlayIntent.putExtra("com.renvafen.maqaril1.extra.TITLE", autoPlayTitle);
                        }

                        // Build the PendingIntent to reload the playlist, so that any updated
                        // cache status will be retained if the playlist is refreshed...
                        Intent loadPlaylistIntent =
                                Audio458599_PlaylistManager.createLoadIntent(this, "Audio458599_playlist.json");
                        // A separate request code keeps this PendingIntent from matching, and so
                        // replacing, the autoplay one created below.
                        autoPlayIntent.putExtra("com.renvafen.maqaril1.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

                        PendingIntent autoDownloadPending = PendingIntent.getService(this, pendingIntentRequestCode, autoPlayIntent, 0);
                        if (autoDownloadPending != null) {
                            // A bound cache service is called directly; otherwise the same URL,
                            // autoplay flag and PendingIntent go to it in a DOWNLOAD intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, preload, autoDownload, autoDownloadPending);
                            }
                            else {
                                intent = new Intent("com.renvafen.maqaril1.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.renvafen.maqaril1.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.renvafen.maqaril1.extra.AUTOPLAY", autoDownload);
                                intent.putExtra("com.renvafen.maqaril1.extra.AUTOPLAY_INTENT", autoDownloadPending);

                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Queue download for later
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        // Queues without autoplay; the unbound path sends a DOWNLOAD intent with
                        // AUTOPLAY false, which matches queueDownload.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.url);
                        }
                        else {
                            intent = new Intent("com.renvafen.maqaril1.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.renvafen.maqaril1.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.renvafen.maqaril1.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                // Cancel the download...
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        AudioCacheService cacheService = audioCacheService;
                        String fromUri = audioItem.url;
                        if ((cacheService.currentCache != null) && (fromUri != null) && (fromUri.length() > 0)) {
                            CacheItem.Status cacheStatus = cacheService.currentCache.getStatus(fromUri);
                            // Only queued or running downloads are cancelled; the FileDownloader
                            // cancel intent names the URL, the time of the request and the current
                            // cache file.
                            if ((cacheStatus == CacheItem.Status.QUEUED) || (cacheStatus == CacheItem.Status.DOWNLOADING)) {
                                intent = new Intent("com.renvafen.maqaril1.FileDownloader.action.CANCEL", null,
                                        cacheService.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.renvafen.maqaril1.extra.FROM_URI", fromUri);
                                intent.putExtra("com.renvafen.maqaril1.extra.TIMESTAMP", System.currentTimeMillis());
                                intent.putExtra("com.renvafen.maqaril1.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);

                                cacheService.startService(intent);
                            }
                        }
                    }
                }
                break;

            case 14:
            case 15:
                // Both play groups start the selected track the same way a row tap does.
                playTrack(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause playback, but only for the currently playing track
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(id)) {
                    audioService.startIndex = 0;
                    audioService.setResumeOnLoad(false);

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                // Stop playback, but only for the currently playing track
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(id)) {
                    audioService.startIndex = 0;
                    audioService.setResumeOnLoad(false);

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18: {
                // Reset the playback position
                boolean handled = false;
                // When this playlist is playing, the live position is sought to 0 and the cached
                // progress is reset; otherwise only the cached progress is reset, and the list is
                // redrawn when either was done.
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(id)) {
                        audioService.startIndex = 0;
                        audioService.setResumeOnLoad(false);
                        audioService.seekTo(0);

                        // Update the playlist progress too if it's being cached
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUrl(id), 0);
                        }
                        handled = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUrl(id), 0);
                        handled = true;
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            // Update status of currently playing item
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19:
                // Clear the cache...
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        // A bound cache service deletes the cached file directly; otherwise a
                        // DELETE intent carries the URL.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.url);
                        }
                        else {
                            intent = new Intent("com.renvafen.maqaril1.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.renvafen.maqaril1.extra.FROM_URI", audioItem.url);

                            startService(intent);
                        }
                    }
                }
                break;

            default:
                // Unknown groups go to super, which also decides what is returned.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the controls, the list and the playlist. A saved playlist is loaded
        // asynchronously through the manager, while without one a playlist is built from resources
        // and shown at once. The order matters: recyclerView and layoutManager must exist before
        // refreshAdapter runs below.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title
        setToolbarTitle(R.string.Audio458599_activity_title);

        // Load the music controls
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            // With NO_ID the inflated root keeps the id from its own layout, which
            // onToolbarSwatchReady later looks up as a LinearLayout.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Recycler view of songs
        recyclerView = findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Find this activity's position in the list of activity classes
        if (activityIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String name = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int i = 0; i < classNames.length; i++) {
                if (name.equals(prefix + classNames[i])) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // The keys here must match the ones written in onSaveInstanceState.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            // Restore cached HTML
            lastFetchedHtml = savedInstanceState.getString("LastBad7Html");

            // Retrieve item being fetched
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch still in progress counts as restoring track info, so the playlist load below
            // asks for a fresh copy instead of accepting a day-old one.
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }

            // Restore track info
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restore refresh menu item state
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Restore 'playlist is expandable' flag
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // The remaining value is read and not used further.
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // While the manager is idle a saved playlist is requested, or the resource playlist is
        // built right away; while it is busy only the flags are set, and its broadcast will
        // deliver the playlist.
        if (!Audio458599_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasSavedPlaylist(this);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Reload right away if track info is being shown, otherwise allow a day-old copy
                requestPlaylistLoad((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
            }
            else {
                Playlist.Expander expander = new Playlist.Expander(this);
                expander.key = "Audio458599/playlist_867633_367906_458599";
                // RESOURCES marks the expander as filled from the four resource arrays passed
                // next.
                expander.state = Playlist.Expander.State.RESOURCES;

                // Set track resources
                Resources res = getResources();
                expander.setTracks(res.getStringArray(R.array.Audio458599_track_files),
                        res.getStringArray(R.array.Audio458599_track_titles),
                        res.getStringArray(R.array.Audio458599_track_descriptions),
                        res.getStringArray(R.array.Audio458599_track_types));

                // Set expand, repeat, and shuffle modes
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();

                // Set the class name
                expander.className = getClass().getName();

                // Build the playlist
                playlist = expander.build();

                // Shows the resource playlist right away; with a bound service this also runs any
                // autoplay request.
                refreshAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.hasSavedPlaylist(this);
            }

            // Expansion is still running from an earlier instance, so progress is shown until
            // PLAYLIST_EXPANDED arrives.
            if (Audio458599_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add an ad layout
        AdLoader.loadInto(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Stored once at creation; no code here reads it back.
            displayRotation = display.getRotation();
        }

        // No swatch has been generated yet, apply the default tint to the playback buttons
        applyToolbarTint(-1);
    }

    /**
     * Creates the two managed dialogs once each; their contents are filled in onPrepareDialog,
     * which runs before every show.
     */
    @Override protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            case TRACK_INFO_DIALOG: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which)
                    {
                        // OK and cancel both clear the flag, so a recreated activity does not fill
                        // and show the dialog again.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
            }

            case TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the fetch and clears the pending item, so no later
                        // result can show the info; the dialog is removed so the next request
                        // builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar when enabled, otherwise removed from the menu.
        if (shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // If the playlist can be expanded, keep the refresh action menu item
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadInto(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // The fetch is cancelled before super.onDestroy so no callback shows a dialog on a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        // Items handled here return true; the rest go to super, which decides the result.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Refresh the list of tracks
                savePosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // Repeat items are only applied with a playlist; without one the item is passed to
                // super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share: {
                String sharedText = "";
                // A loaded service supplies the title and, if the item shows its URL, the URL;
                // otherwise the selected track of the shown playlist is used.
                if ((audioService != null) && audioService.isLoaded()) {
                    // Add the title (e.g., "Listening to ...")
                    String title = audioService.getCurrentTitle();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, title);
                    }

                    // If the current item shows its URL, add it to the shared text
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.showsUrl()) {
                        if (sharedText.length() > 0) {
                            sharedText += " ";
                        }
                        sharedText += audioItem.url;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Audio Service not running, use the currently selected track from the playlist
                    sharedText = buildTrackText(playlist.getCurrentItem());
                }
                // The activity's title is the last fallback, so the shared text is never empty.
                if (sharedText.length() == 0) {
                    // If still empty, use the title of the activity
                    sharedText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                }

                // Build the share Intent
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sharedText);

                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false, so after changing the mode the item is also passed to
                // super.onOptionsItemSelected.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position is saved on every pause so a new instance can restore it.
        savePosition();
        retainedState = false;
    }

    /**
     * Prepares the track info dialog, or starts fetching the info while the progress dialog is shown
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                // The views are only filled while showingTrackInfo is set; otherwise the dialog
                // keeps whatever it showed before.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            // An empty or missing title shows the track_has_no_title string
                            // instead of a blank line.
                            if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) {
                                textView.setText(getString(R.string.track_has_no_title));
                            }
                            else {
                                textView.setText(trackInfoTitle);
                            }
                        }

                        // Artist, album, year, stream details and description are each a heading,
                        // a divider line and a text view that are hidden or shown together,
                        // depending on whether the value is empty.
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        textView = trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // The scroll is posted so it runs after the new description has
                                // been laid out, when the saved offset can be reached.
                                final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
                break;

            case TRACK_INFO_PROGRESS: {
                // With a pending item the fetch starts here and the progress dialog stays open;
                // without one the dialog is closed.
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    // For a live stream, its status page is fetched only when the URL differs from
                    // lastFetchedHtml; otherwise the dialog opens at once with empty stream info.
                    if (audioItem.source.isLiveStream()) {
                        // Live streams: fetch the stream's status page
                        if (hasNewHtml(audioItem.url)) {
                            pendingTrackInfoItem = audioItem;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new ShoutcastInfoListener() {
                                @Override public void onShoutcastInfo(ShoutcastInfo info)
                                {
                                    showTrackInfo(audioItem, info);
                                }
                            });
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{ audioItem.url });
                            return;
                        }
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                        return;
                    }

                    // Other tracks: read the track's tags
                    pendingTrackInfoItem = audioItem;
                    // The listener for tag results: it clears the fetch state, uses the tag title
                    // or the item title when the tag one is empty, and opens the info dialog with
                    // no stream section.
                    TrackTagListener listener = new TrackTagListener() {
                        @Override public void onTrackTags(String title, String artist, String album, String year)
                        {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS);

                            trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : audioItem.title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG);
                        }
                    };

                    if (audioItem.isLocalAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;

                        try {
                            // Assemble the asset's full path
                            String assetName = audioItem.url;
                            String assetFolder = playlist.folder;
                            // Folder and URL are joined with "/", or the URL is used alone when
                            // the folder is null or empty; for example, folder "music" and "a.mp3"
                            // give "music/a.mp3".
                            String assetPath = ((assetFolder != null) && !"".equals(assetFolder)) ? assetFolder + "/" + assetName : assetName;

                            assetInfoTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetPath) });
                            return;
                        }
                        catch (IOException e) {
                            // The asset couldn't be opened
                            e.printStackTrace();

                            // If the asset cannot be opened, the dialog still opens, using only
                            // the item's own title and description.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override public void run()
                                    {
                                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }

                    // Any item that is neither a live stream nor a local asset has its tags read
                    // from its URL.
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                    trackInfoTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[]{ audioItem.url });
                    return;
                }

                // Nothing to fetch; close the progress dialog
                if (mainHandler != null) {
                    // Posted so the removal happens after this prepare call returns, and not while
                    // the dialog is still being prepared.
                    mainHandler.post(new Runnable() {
                        @Override public void run()
                        {
                            removeDialog(TRACK_INFO_PROGRESS);
                        }
                    });
                }
                break;
            }
        }
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Display a check-mark on the current shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int selectedItemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                item = submenu.findItem(selectedItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Display a check-mark on the current repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF is the default check, so any mode other than ONE_TRACK or ALL_TRACKS also
                // shows as off.
                int selectedItemId = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK:
                        selectedItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        selectedItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                item = submenu.findItem(selectedItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST: {
                // If request is cancelled, the arrays will be empty
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // use the action that was requested before the permissions were granted
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case NOTIFICATION_PERMISSION_REQUEST: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ALARM_PERMISSION_REQUEST: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                // Process requests for other permission types here
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared after every result, whether it was granted, denied or
        // meant for another code.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // With a saved playlist, an expanded status re-runs the expansion and a saved status
        // reloads a copy up to one day old; the ads are reloaded before either.
        if (playlistExpandable) {
            AdLoader.reload();
            PlaylistStatus status = Audio458599_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set on configuration-change retention and cleared in onPause; nothing else in this class
        // reads it.
        retainedState = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The key names must match the reads in onCreate; the scroll position is only taken from
        // the view while the dialog is showing.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastFetchedHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Binds the audio service unless it is already bound or a bind is pending, binds the cache
        // service, registers the three receivers, and then refreshes the controls; onStop undoes
        // each of these.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.renvafen.maqaril1.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.renvafen.maqaril1.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start without a guard; onStop unbinds it on every stop, which keeps the
        // two calls paired.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters it and sets the field back to null.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renvafen.maqaril1.broadcast.STATE_CHANGED");
            filter.addAction("com.renvafen.maqaril1.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renvafen.maqaril1.broadcast.POSITION_CHANGED");
            filter.addAction("com.renvafen.maqaril1.broadcast.TRACK_CHANGED");
            filter.addAction("com.renvafen.maqaril1.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renvafen.maqaril1.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renvafen.maqaril1.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renvafen.maqaril1.Audio458599.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renvafen.maqaril1.Audio458599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renvafen.maqaril1.Audio458599.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renvafen.maqaril1.Audio458599.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renvafen.maqaril1.Audio458599.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The controls are refreshed from whatever state is known now; onServiceConnected
        // refreshes them again once the service is bound.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The playlist is saved on stop unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio458599_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Only a live binding is unbound, and both flags are reset so the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        unbindService(cacheServiceConnection);
        cacheBound = false;

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped; a null seekBar also ends the progressUpdater chain at its
        // next run.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchBackgroundColor, int swatchTextColor)
    {
        // Set the background color behind the controls
        if (swatchBackgroundColor != -1) {
            // -1 means no swatch colour, so the control bar keeps its layout background.
            toolbarColor = swatchBackgroundColor;

            LinearLayout ll = findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        // Set the tint for the playback controls
        applyToolbarTint(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.renvafen.maqaril1.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.renvafen.maqaril1.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded playlist replaces the shown
     * one, keeps the user's saved modes and is synced with the service; a load failure falls back
     * to expanding from resources, and an expansion error hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.renvafen.maqaril1.Audio458599.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Update the service too if it has no playlist or is playing the same one
                boolean updateService = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                // The modes are read from the saved preferences first so that they override
                // whatever modes the loaded file holds.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio458599_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Retain the user's selected modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();

                    // Save the now-synchronized playlist
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlink();
                    }
                }
            }
            else if ("com.renvafen.maqaril1.Audio458599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved could be loaded, so the playlist is rebuilt from resources, which
                // also shows refresh progress.
                expandPlaylist();
            }
            else if ("com.renvafen.maqaril1.Audio458599.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio458599_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    // Retain the user's selected modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Progress is hidden whether or not an expanded playlist was available.
                hideRefreshProgress();
            }
            else if (!"com.renvafen.maqaril1.Audio458599.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.renvafen.maqaril1.Audio458599.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus name; only ERROR_EXPANDING changes
                // anything, by hiding the refresh progress.
                String stringStatus = intent.getStringExtra("com.renvafen.maqaril1.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Turns AudioService broadcasts into UI updates, but only while the service plays this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Play and pause events only apply if the audio service is playing this playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.renvafen.maqaril1.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.renvafen.maqaril1.extra.STATE");
                intent.getIntExtra("com.renvafen.maqaril1.extra.PLAYER_TYPE", 0);

                // The state extra must be a PlaybackState constant name, since valueOf is applied
                // to it directly.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        // Reset the title text and track time
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // Reset the progress bar and track time
                        resetSeekBar();
                        setTotalTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlink();

                        // Clear the title to show that the player is not currently playing anything
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing refreshes everything from the service, which also restarts the
                        // progress updater, and ends any blink left over from a pause.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        // Start blinking the timer
                        startBlink();
                        break;

                    default:
                        break;
                }

                // Update currently playing item's status
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.renvafen.maqaril1.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the track position
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.renvafen.maqaril1.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.renvafen.maqaril1.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the track title
                String title = intent.getStringExtra("com.renvafen.maqaril1.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty text received while the service is
                // stopped blanks the title, unless it already shows no_track.
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }

                setTrackTitle(title);
            }
            else if (!"com.renvafen.maqaril1.broadcast.TRACK_CHANGED".equals(action)
                    && "com.renvafen.maqaril1.broadcast.ERROR".equals(action)) {
                // Show the error
                String errorMessage = intent.getStringExtra("com.renvafen.maqaril1.extra.ERROR_MESSAGE");
                // A non-null error message replaces the title text.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache service's per-item records in line with the files on disk and with the
     * player, off the main thread. It reads the activity's playlist and services from the
     * background thread and returns a Boolean telling whether any record changed, so onPostExecute
     * knows whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        // The parent activity
        Audio458599 activity;

        @Override protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean cacheUpdated = false;

            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                // Check if the device's external media can be read
                String state = Environment.getExternalStorageState();
                // Read-only mounted media still counts, because the files only need to be checked
                // for existence here.
                boolean mediaAvailable = Environment.MEDIA_MOUNTED.equals(state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

                // Queued downloads are only started when on Wi-Fi
                boolean networkAvailable = NetworkUtils.isOnWifi();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentCacheItem;
                    // When another playlist is playing, an empty item stands in as the current
                    // one, so no row of this list matches it.
                    if (playingThisPlaylist) {
                        currentCacheItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        currentCacheItem = AudioItem.empty();
                    }

                    // Sync items against what's in the cache
                    int count = activity.playlist.size();
                    for (int pos = 0; (pos < count) && !isCancelled(); pos++) {
                        AudioItem item = activity.playlist.getItem(pos);
                        if (item != null) {
                            String uri = item.url;

                            // Determine if this item is being played
                            boolean isSameItem;
                            if ((currentCacheItem != null) && (item.url != null) && (currentCacheItem.url != null)) {
                                // Items are matched by the keyOf form of their URLs, compared
                                // without regard to case.
                                isSameItem = AudioItem.keyOf(item.url).equalsIgnoreCase(AudioItem.keyOf(currentCacheItem.url));
                            }
                            else {
                                isSameItem = false;
                            }

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A pinned item whose file is missing, or whose media is
                                // unavailable, is marked as not cached.
                                if (cacheItem.pinned) {
                                    if (!(mediaAvailable && activity.cacheFileExists(cacheItem.path))) {
                                        // Mark non-existent file as not cached
                                        activity.audioCacheService.setCached(uri, false);
                                        cacheUpdated = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // A DOWNLOADED item is marked cached when its file exists, and
                                    // reset to NONE when it does not; either way the record is
                                    // counted as changed.
                                    if (mediaAvailable && activity.cacheFileExists(cacheItem.path)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    }
                                    else {
                                        // The file is gone; clear the download status
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    cacheUpdated = true;
                                }

                                CacheItem.Status status = cacheItem.status;
                                // On Wi-Fi, queued items that can be cached and are not live
                                // streams are handed to queueDownload.
                                if (networkAvailable && (status == CacheItem.Status.QUEUED)) {
                                    // Start queued downloads
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.url);
                                    }
                                }
                                else if (((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING))
                                        && (!playingThisPlaylist || !isSameItem)) {
                                    // No longer playing
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    cacheUpdated = true;
                                }
                            }

                            // The current track takes STREAMING, PLAYING or PAUSED from the
                            // player; any other player state leaves its record as it is.
                            if (playingThisPlaylist && isSameItem) {
                                // Sync cache item's status with current player state
                                CacheItem.Status status;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.Status.STREAMING;
                                    }
                                    else {
                                        status = CacheItem.Status.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    status = CacheItem.Status.PAUSED;
                                }
                                else {
                                    continue;
                                }
                                activity.audioCacheService.setStatus(uri, status);
                                cacheUpdated = true;
                            }
                        }
                    }
                }
                else {
                    // Sync items against what's in the cache
                    int count = activity.playlist.size();
                    for (int pos = 0; (pos < count) && !isCancelled(); pos++) {
                        AudioItem item = activity.playlist.getItem(pos);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(mediaAvailable && activity.cacheFileExists(cacheItem.path))) {
                                        // Mark non-existent file as not cached
                                        activity.audioCacheService.setCached(uri, false);
                                        cacheUpdated = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (mediaAvailable && activity.cacheFileExists(cacheItem.path)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    }
                                    else {
                                        // The file is gone; clear the download status
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                }
            }

            return cacheUpdated;
        }

        @Override protected final void onCancelled()
        {
        }

        @Override protected final void onPostExecute(Object result)
        {
            Boolean cacheUpdated = (Boolean)result;
            // The list is redrawn only for a run that finished uncancelled, changed something, and
            // still has a list to update.
            if (!isCancelled() && cacheUpdated && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
