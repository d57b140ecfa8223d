/*
 * Plays a track list through a bound AudioService and shows it in a RecyclerView with transport,
 * seek, shuffle and repeat controls, plus per-track menus for ringtones, sharing, cache downloads
 * and track details. The list comes either from string-array resources or from
 * Audio441113_PlaylistManager, whose local broadcasts PlaylistManagerReceiver turns into a new
 * playlist. AudioServiceReceiver mirrors playback into the controls, but only while the service
 * plays the playlist shown here. Both services are bound and the receivers registered in onStart,
 * and all of them are released in onStop. Ringtone requests pass a write-settings step and then a
 * storage-permission step, carried between callbacks in pendingRingtoneType and pendingTrackIndex.
 */
package com.eltato.djsnaketakitaki;

import android.Manifest;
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
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Audio441113
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Holds isAdEnabled's answer in a static flag, so it is computed once and then shared by every
     * instance of this activity for the life of the process.
     */
    private static AndromoActivity.CachedFlag adState = new AndromoActivity.CachedFlag();
    private LocalBroadcastManager broadcastManager;
    /**
     * Last toolbar colour received by onColorsChanged. It is only replaced when that colour is not
     * -1, and it is then painted on the controls bar.
     */
    private int backgroundColor;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It travels
     * through startActivityForResult, a separate channel from the permission request codes 1 to 3
     * that requestStoragePermission uses.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Managed dialog ids for showDialog and removeDialog. Id 3 is the indeterminate progress
     * dialog, and showing it makes onPrepareDialog start the details fetch. Id 2 is the details
     * dialog that each fetch result opens.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    static final int DIALOG_TRACK_INFO = 2;

    @Override
    protected final boolean isAdEnabled()
    {
        if (!adState.computed)
        {
            adState.value = !"none".equals("none") || (AdSettings.getConfig(this) != null);
            adState.computed = true;
        }
        return adState.value;
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void setupAds()
    {
        super.setupAds();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final String getTitleText()
    {
        return getString(R.string.Audio441113_activity_title);
    }

    /**
     * A toolbar colour of -1 leaves the controls bar background as it was. The element colour
     * always goes on to applyColors, where -1 means the colour is resolved from the toolbar theme.
     */
    @Override
    protected final void onColorsChanged(int toolbarBackgroundColor, int elementColor)
    {
        if (toolbarBackgroundColor != -1)
        {
            backgroundColor = toolbarBackgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(backgroundColor);
            }
        }
        applyColors(elementColor);
    }

    /**
     * Returns the class-name list that onCreate also searches to find activityIndex.
     */
    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Sets primaryColor and secondaryColor, then tints the playback controls. Play, pause,
     * previous, next, both time labels and the title get the primary colour, and the shuffle and
     * repeat indicators get the secondary one. Each view is looked up and skipped when the layout
     * lacks it, so a view that is not there is simply left untinted.
     */
    private void applyColors(int primaryColor)
    {
        // -1 means: take the colour from the toolbar theme.
        if (primaryColor == -1)
        {
            // When the colour is -1 and the theme attribute resolves to 0, this.primaryColor keeps
            // whatever it held before, which at first is its field default.
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                this.primaryColor = primaryColor;
            }
        }
        else
        {
            this.primaryColor = primaryColor;
        }

        // secondaryColor falls back to the primaryColor.
        secondaryColor = this.primaryColor;

        // The theme is resolved again here, apart from the branch above, so an explicit element
        // colour still gets a theme-derived secondary colour. getSecondaryTextColor receives the
        // primary colour as its second argument.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme),
                                                              this.primaryColor);
        }

        ImageView view = ((ImageView) findViewById(R.id.play));
        if (view != null)
        {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = ((ImageView) findViewById(R.id.pause));
        if (view != null)
        {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
        {
            title.setTextColor(this.primaryColor);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null)
        {
            time.setTextColor(this.primaryColor);
        }

        view = ((ImageView) findViewById(R.id.prev));
        if (view != null)
        {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = ((ImageView) findViewById(R.id.next));
        if (view != null)
        {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // These two indicators are tinted again by updateShuffleIndicator and
        // updateRepeatIndicator, which choose primary or secondary by the current mode.
        view = ((ImageView) findViewById(R.id.indicator_shuffle));
        if (view != null)
        {
            view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = ((ImageView) findViewById(R.id.indicator_repeat));
        if (view != null)
        {
            view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        time = (TextView) findViewById(R.id.time_total);
        if (time != null)
        {
            time.setTextColor(this.primaryColor);
        }

    }

    /**
     * These defaults stay in effect until applyColors resolves a colour from the theme or receives
     * one explicitly.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Text last put in the title view by setTrackTitle. It is saved across recreation, and it is
     * compared with R.string.no_track to decide whether a new now-playing text may overwrite it.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Most callers check it
     * for null because binding is asynchronous and the reference can still be absent.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true once the connection callback runs, and serviceBindRequested marks a
     * bindService call that is still waiting for it. onStart binds only when both are false, and
     * onStop unbinds when either is true and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * cacheBound takes bindService's return value in onStart and is set again when the connection
     * arrives. onStop unbinds the cache service only while it is true.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Feature switches for the per-track context menu and the action-bar share item. Each menu
     * entry is added, and each selection acted on, only while its switch is true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;

    /**
     * A ringtone request kept across the asynchronous settings and permission steps: the type code
     * 1, 2 or 3 (ringtone, notification, alarm) and the list position. A value of -1 in either
     * field means nothing is pending, and every outcome resets both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Single reused Toast, created on first use by showToast.
     */
    private Toast toast = null;
    /**
     * Created while the activity is constructed, so it posts to the main thread. Task callbacks
     * post through it before they touch dialogs or the details fields.
     */
    private final Handler handler = new Handler();

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Position of this class in R.array.activity_000_classes, found in onCreate. It stays -1 when
     * the class is not listed, and it selects the title used by the share fallback.
     */
    int activityIndex = -1;

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service object, and the cast expects the
            // service to hand out a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The controls are redrawn first, so they show the service's state even before any
            // playlist reconciliation below.
            updatePlaybackUi();

            if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.State.Paused))
            {
                startBlinking();
            }

            // A non-empty service playlist that isSameAs this one replaces the local object, so
            // both sides share one instance and its current index. An empty or absent service
            // playlist is filled with this one instead. A non-empty but different service playlist
            // is left alone here.
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist != null) && (servicePlaylist.getCount() != 0))
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        // Every hand-over of a playlist in this class resets retryCount to 0 and
                        // turns continuous playback off before any new play request.
                        audioService.setContinuePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setContinuePlayback(false);
                }

                // Auto-play runs only once the service is known. A track index from the launch
                // intent's AutoPlayTrack extra is played once and then cleared; otherwise a
                // pending auto-play starts track 0. playTrack hands this playlist to the service
                // again, so it also applies when the service kept a different one.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any type other than ringtone,
     * notification or alarm throws IllegalArgumentException, so callers must pass RingtoneManager
     * constants, which setRingtone receives after the menu codes are translated.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int typeNameId;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(typeNameId);
    }

    /**
     * From Android 6.0 (API 23), writing system settings needs a per-app grant that
     * Settings.System.canWrite reports. Earlier versions have no such runtime check, so true is
     * returned there.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Second step of the ringtone flow, reached once canWriteSettings holds. The type code doubles
     * as the permission request code, so onRequestPermissionsResult tells ringtone, notification
     * and alarm apart by requestCode alone and reads the row from pendingTrackIndex. Example: menu
     * group 2 on row 5 without the permission stores 2 and 5, requests with code 2, and a grant
     * leads to setRingtone(5, TYPE_NOTIFICATION).
     */
    private void requestStoragePermission(final int ringtoneType, final int trackIndex)
    {
        // Stored first, because both asynchronous branches below return before the reset at the
        // end and their callbacks rely on these values.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // True after the user has denied the permission once without choosing never to be
            // asked again, so the explanation dialog comes before the system request.
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(this,
                                                          Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain first; the request follows when the user agrees.

                String message = getString(R.string.file_save_permission_request);

                // One listener serves both the OK and the Cancel button of showConfirmDialog, so
                // which tells them apart. Anything other than OK drops the pending request.
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface di, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // The user chose not to allow permission.
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The user clicked OK. Go ahead and request the permission.
                                        ActivityCompat
                                                .requestPermissions(
                                                        Audio441113.this,
                                                        new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingRingtoneType);
                                        return;
                                    default:
                                        // The user chose not to allow permission.
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        };

                // A back press or a touch outside dismisses the dialog without any button, so the
                // cancel listener also clears the pending request.
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface di)
                            {
                                // The user chose not to allow permission.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        };

                // Returns without resetting, because the pending values must last until the dialog
                // or the permission result answers.
                showConfirmDialog(message, listener, cancelListener);
                return;
            }
            else
            {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(
                        this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);

                return;
            }
        }
        else
        {
            // We have permission.

            switch (ringtoneType)
            {
                // Menu codes 1 to 3 become RingtoneManager constants here; the codes themselves
                // are never passed on as types.
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
        }

        // Reset the pending values.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * First step of the ringtone flow when canWriteSettings is false. After a confirmation the
     * system screen that manages this app's write-settings grant opens, and onActivityResult
     * resumes with the stored values. The request is kept only while that screen is open;
     * declining or cancelling the dialog resets it.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface di, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // The user chose not to allow permission.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The user clicked OK. Open the system settings screen.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI points the settings screen at this
                                // application's own entry.
                                intent.setData(Uri.parse("package:com.eltato.djsnaketakitaki"));
                                Audio441113.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                return;
                            }
                            default:
                                // The user chose not to allow permission.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface di)
                    {
                        // The user chose not to allow permission.
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };

        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Last step of the ringtone flow, which hands the work to SetRingtoneService. Checks run in
     * order: external storage mounted, a playlist present, a valid index, not a live stream, and
     * for the ringtone type a device with telephony. Each failure shows its own toast and stops.
     * The item, the playlist folder and the RingtoneManager type go to the service as extras.
     */
    private void setRingtone(int trackIndex, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;
                // An invalid index gives a null item, which ends in the
                // could-not-get-selected-item toast below.
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                else
                {
                    item = null;
                }

                if (item != null)
                {
                    if (item.trackType.isLiveStream())
                    {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                       Toast.LENGTH_LONG).show();
                        return;
                    }

                    // hasTelephony is false only for phone type NONE, so on such a device only the
                    // notification and alarm types get past this check.
                    if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.eltato.djsnaketakitaki.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.eltato.djsnaketakitaki.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.eltato.djsnaketakitaki.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                       Toast.LENGTH_LONG).show();
    }

    /**
     * Runs when the write-settings screen closes. The grant is checked again with canWriteSettings
     * instead of reading resultCode. If it now holds and both pending values are set, the flow
     * continues into requestStoragePermission with them; without the grant the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1))
                {
                    requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else
            {
                // Reset the pending values.
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Result of the storage request made by requestStoragePermission, whose request code is the
     * menu type code. A grant runs setRingtone with the stored row; a denial or an empty result
     * array, which the platform delivers for an interrupted request, does nothing. Codes other
     * than 1 to 3 go to the superclass, and every path ends by clearing the pending request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // We're only using the above request codes. Pass any others up the chain.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset the pending values.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Points the cache service at the shared index file, folds this activity's own index file into
     * it, and then starts CacheSyncTask to reconcile entries with storage. A new CacheSyncTask is
     * created on every connection, and onStop cancels the current one.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Switch the service over to the shared cache file, saving the one it had open.
            String cacheFile = "audio_cache.dat";
            if (cacheFile.length() > 0)
            {
                // With a loaded map and a different, non-empty current file, the old file is saved
                // before the switch so its entries are written out first. With a map but no
                // current file, the switch is made with true; with no map at all it is made with
                // false.
                if (audioCacheService.cacheMap != null)
                {
                    if (!cacheFile.equals(audioCacheService.currentFile))
                    {
                        if ((audioCacheService.currentFile == null) || (audioCacheService.currentFile.length() <= 0))
                        {
                            audioCacheService.setCurrentFile(cacheFile, true);
                        }
                        else
                        {
                            audioCacheService.saveCache(audioCacheService.currentFile);
                            audioCacheService.setCurrentFile(cacheFile, false);
                        }
                    }
                }
                else
                {
                    audioCacheService.setCurrentFile(cacheFile, false);
                }
            }

            // Merge this activity's own cache file into the shared one.
            String ownCacheFile = "Audio441113_cache.dat";
            // The merge runs as a separate AudioCacheLoader request with MERGE_AND_DELETE set. It
            // is skipped when AudioCacheService.isNotFound reports the file absent, or when that
            // file is already the current one.
            if ((ownCacheFile.length() > 0) && !AudioCacheService.isNotFound(audioCacheService, ownCacheFile)
                && !ownCacheFile.equals(audioCacheService.currentFile))
            {
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.eltato.djsnaketakitaki.extra.FILENAME", ownCacheFile);
                intent.putExtra("com.eltato.djsnaketakitaki.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio441113.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the binding is marked gone; audioCacheService keeps its reference.
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * showingTrackInfo and the trackInfo strings hold what the details dialog shows. They are
     * written in onSaveInstanceState and read back in onCreate, so after recreation the dialog
     * reopens with the same text and scroll offset.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is set before the progress dialog is shown and
     * cleared when the fetch finishes or is cancelled, and it is saved across recreation so the
     * fetch can start again.
     */
    AudioItem pendingItem;
    /**
     * The running details task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose status fetch returned null. hasNewHtml compares against
     * it, so that stream is not fetched again and gets an empty result at once. It is volatile
     * because a task callback writes it while other code reads it.
     */
    volatile String lastBadHtml;

    /**
     * Builds the share text for an item, wrapped in R.string.listening_to. With title "Station",
     * broadcaster "B", city "C" and state "S", the inner part is "Station (B, C, S)". With only
     * the state it is "Station (S)", and with none of the three just "Station". A remote titled
     * item gets a space and its URI appended. Without a title the URI alone is used. With no
     * inner text (a null item, or neither title nor URI) the result is empty, so callers can fall
     * back to the activity title.
     */
    private String describeItem(AudioItem item)
    {
        String title = "";

        if (item != null)
        {
            String stationName = item.title;
            if ((stationName != null) && (stationName.length() > 0))
            {
                String broadcaster = item.broadcaster;
                String city = item.city;
                String state = item.state;

                boolean hasBroadcaster = (broadcaster != null) && (broadcaster.length() > 0);
                boolean hasCity = (city != null) && (city.length() > 0);
                boolean hasState = (state != null) && (state.length() > 0);

                if (hasBroadcaster || hasCity || hasState)
                {
                    title = stationName + " (";

                    if (hasBroadcaster)
                    {
                        title += broadcaster;
                        if (hasCity) title += ", " + city;
                        if (hasState) title += ", " + state;
                    }
                    else if (hasCity)
                    {
                        title += city;
                        if (hasState) title += ", " + state;
                    }
                    else // no broadcaster, and no city
                    {
                        // Reached only with hasState true, since one of the three flags held and
                        // neither of the first two did.
                        if (hasState) title += state;
                    }

                    title += ")";
                }
                else
                {
                    title = stationName;
                }

                if (item.isRemote())
                {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
            }
            else
            {
                String link = item.uri;
                if ((link != null) && (link.length() > 0)) title = item.uri;
            }
        }

        return (title.length() > 0) ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Ends a live-stream fetch. The task and pending item are cleared at once; then, on the
     * handler's thread, the progress dialog is closed, the details fields are filled and the
     * details dialog opens. A result that is null or the MediaResult.empty() instance gives just
     * the item title and no status block.
     */
    void showTrackInfo(final AudioItem item, final MediaResult mediaResult)
    {
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String statusString;
                    // Compared by reference, so only the exact instance returned by
                    // MediaResult.empty() counts as empty here.
                    if ((mediaResult != null) && (mediaResult != MediaResult.empty()))
                    {
                        String lineSeparator = System.getProperty("line.separator");

                        // With item title "Station" and song title "Song", the title becomes
                        // "Station", two line separators, then "Song".
                        if (mediaResult.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator +
                                             mediaResult.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Five lines joined by the system line separator: online or offline from a
                        // non-zero status, current and unique listeners, the peak, the maximum,
                        // and the bitrate.
                        StringBuilder builder = new StringBuilder();
                        builder.append(getString((mediaResult.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        builder.append(lineSeparator);
                        builder.append(getString(R.string.metadata_current_listeners, mediaResult.currentListeners, mediaResult.uniqueListeners));
                        builder.append(lineSeparator);
                        builder.append(getString(R.string.metadata_peak_listeners, mediaResult.peakListeners));
                        builder.append(lineSeparator);
                        builder.append(getString(R.string.metadata_max_listeners, mediaResult.maxListeners));
                        builder.append(lineSeparator);
                        builder.append(getString(R.string.metadata_bitrate, mediaResult.bitrate));

                        statusString = builder.toString();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        statusString = "";
                    }

                    trackInfoShoutcast = statusString;
                    // Artist, album and year are cleared so values from an earlier file-tag lookup
                    // are not shown for a stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Every new details view starts scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Pushes the current playlist into the RecyclerView, restores the saved scroll row and
     * performs any pending auto-play. The adapter is created on the first call with this activity
     * as click and context-menu listener; later calls only swap its playlist. Nothing happens
     * until playlistView exists.
     */
    private void refreshList()
    {
        if (playlistView == null) return;

        if (playlistView.getAdapter() == null)
        {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // listIndex is written by savePlaybackState into this activity's own preferences; when
            // nothing was saved, 0 scrolls to the top.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null)
        {
            if (audioService != null)
            {
                // Auto-play here never interrupts other playback: it runs only when the service is
                // stopped, or paused on a different playlist. Example: launched with AutoPlayTrack
                // 3 while the service plays this same playlist, nothing starts, yet autoPlayTrack
                // is still reset to -1 so a later refresh cannot replay it.
                if (autoPlayTrack >= 0)
                {
                    boolean isSame = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSame))
                    {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    boolean isSame = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSame))
                    {
                        playTrack(0);
                    }

                    autoPlayPending = false;
                }
            }
        }

    }

    private boolean retainedForConfig;

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * needRefreshAction keeps the refresh item in the options menu for expandable playlists, and
     * refreshItem is that item once the menu exists. startProgressWhenReady remembers a
     * showRefreshAction call made before the menu existed, so onCreateOptionsMenu can replay it.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;

    /**
     * Expands the refresh item's action view while the playlist is being expanded. Before the menu
     * is created, the request is deferred through startProgressWhenReady instead.
     */
    private void showRefreshAction()
    {
        boolean startLater;

        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startLater = false;
        }
        else
        {
            startLater = true;
        }

        startProgressWhenReady = startLater;
    }

    /**
     * Collapses that action view and drops any deferred request. It runs when an expansion
     * finishes or fails, and again in onStop.
     */
    private void hideRefreshAction()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Background reconciliation of cache entries for every playlist item, started after the cache
     * service connects. With the audio service present it also re-queues downloads and updates the
     * playing status; without it only file presence is checked. doInBackground returns whether any
     * entry changed, and onPostExecute redraws the list on the main thread. isCancelled is checked
     * before each item, so onStop's cancel stops it between items.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by the creator before execute; the task holds this activity for its whole run.
         */
        Audio441113 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean playlistChanged = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                String state = Environment.getExternalStorageState();
                // Read-only mounted storage still counts, because these checks only need the
                // cached files to exist.
                boolean haveSdcard = (Environment.MEDIA_MOUNTED.equals(state) ||
                                      Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));

                Playlist p = activity.playlist;
                AudioItem currentItem;
                boolean downloadsEnabled = NetworkChecker.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    // The service's current item takes part only when the service plays this
                    // playlist; otherwise AudioItem.empty() is used as the current item.
                    boolean isCurrentPlaylist = p.isSameAs(activity.audioService.getPlaylist());

                    if (isCurrentPlaylist)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentItem = AudioItem.empty();
                    }

                    int count = p.getCount();

                    for (int i = 0; i < count; ++i)
                    {
                        if (isCancelled()) break;

                        AudioItem item = p.getItem(i);
                        if (item == null) continue;

                        String uri = item.uri;
                        boolean isCurrentItem = false;

                        // Both URIs are passed through normalizeUri and then compared ignoring
                        // case.
                        if ((currentItem != null) &&
                            (item.uri != null) && (currentItem.uri != null))
                        {
                            // Compare the normalized URIs.
                            String currentItemUri = AudioItem.normalizeUri(item.uri);
                            String itemUri = AudioItem.normalizeUri(currentItem.uri);
                            isCurrentItem = currentItemUri.equalsIgnoreCase(itemUri);
                        }

                        if (activity.audioCacheService.hasItem(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            // A pinned entry whose file is gone loses its pin. A downloaded,
                            // unpinned entry is pinned when its file exists and set back to NONE
                            // when it does not. Example: a downloaded track deleted from storage
                            // ends with status NONE, and the list is redrawn.
                            if (cacheItem.pinned)
                            {
                                // If it's pinned, make sure nothing got deleted.
                                if (haveSdcard &&
                                    (activity.audioCacheService != null) &&
                                    (cacheItem.fileName != null) &&
                                    (cacheItem.fileName.length() > 0) &&
                                    (new File(activity.audioCacheService.getCachedPath(cacheItem.fileName))
                                            .exists()))
                                {
                                    // Everything is fine.
                                }
                                else
                                {
                                    // It got deleted somehow. Unpin it.
                                    activity.audioCacheService.setPinned(uri, false);
                                    playlistChanged = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                            {
                                // It's downloaded and not pinned. Make sure
                                // it hasn't been deleted somehow.
                                if (haveSdcard &&
                                    (activity.audioCacheService != null) &&
                                    (cacheItem.fileName != null) &&
                                    (cacheItem.fileName.length() > 0) &&
                                    (new File(activity.audioCacheService.getCachedPath(cacheItem.fileName))
                                            .exists()))
                                {
                                    activity.audioCacheService.setPinned(uri, true);
                                }
                                else
                                {
                                    // It got deleted somehow. Set its status back to NONE.
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                                playlistChanged = true;
                            }

                            CacheItem.Status cacheStatus = cacheItem.status;

                            // With downloads allowed by NetworkChecker, a QUEUED entry is handed
                            // to queueDownload again, except live streams and items that are not
                            // downloadable.
                            if (downloadsEnabled && (cacheStatus == CacheItem.Status.QUEUED))
                            {
                                // The item is in the cache and queued. Download it.
                                if (item.isDownloadable() && !item.trackType.isLiveStream())
                                {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            }
                            else if (((cacheStatus == CacheItem.Status.PLAYING) ||
                                      (cacheStatus == CacheItem.Status.STREAMING)) &&
                                     (!isCurrentPlaylist || !isCurrentItem))
                            {
                                // A PLAYING or STREAMING mark on anything other than the current
                                // item of the playing playlist is reset to STOPPED.
                                activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                playlistChanged = true;
                            }
                        }

                        // The current item takes its state from the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. A stopped service leaves the entry
                        // untouched.
                        if (isCurrentPlaylist && isCurrentItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                CacheItem.Status status = activity.audioService.isStreaming()
                                        ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
                                activity.audioCacheService.setStatus(uri, status);
                                playlistChanged = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                playlistChanged = true;
                            }
                        }
                    }
                }
                else // activity.audioService is null
                {
                    // Only check that the cached files still exist.

                    int count = p.getCount();

                    for (int i = 0; i < count; ++i)
                    {
                        if (isCancelled()) break;

                        AudioItem item = p.getItem(i);
                        if (item == null) continue;

                        String uri = item.uri;

                        if (activity.audioCacheService.hasItem(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            if (cacheItem.pinned)
                            {
                                // If it's pinned, make sure nothing got deleted.
                                if (haveSdcard &&
                                    (activity.audioCacheService != null) &&
                                    (cacheItem.fileName != null) &&
                                    (cacheItem.fileName.length() > 0) &&
                                    (new File(activity.audioCacheService.getCachedPath(cacheItem.fileName))
                                            .exists()))
                                {
                                    // Everything is fine.
                                }
                                else
                                {
                                    // It got deleted somehow. Unpin it.
                                    activity.audioCacheService.setPinned(uri, false);
                                    playlistChanged = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                            {
                                // It's downloaded and not pinned. Make sure
                                // it hasn't been deleted somehow.
                                if (haveSdcard &&
                                    (activity.audioCacheService != null) &&
                                    (cacheItem.fileName != null) &&
                                    (cacheItem.fileName.length() > 0) &&
                                    (new File(activity.audioCacheService.getCachedPath(cacheItem.fileName))
                                            .exists()))
                                {
                                    activity.audioCacheService.setPinned(uri, true);
                                }
                                else
                                {
                                    // It got deleted somehow. Set its status back to NONE.
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                }
            }

            // Boxed because this raw AsyncTask passes its result as Object.
            return Boolean.valueOf(playlistChanged);
        }

        @Override
        protected final void onPostExecute(Object param)
        {
            if (isCancelled())
                return;

            boolean playlistChanged = ((Boolean) param).booleanValue();

            if (playlistChanged)
            {
                if (activity.playlistView != null)
                {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * The current reconciliation task, cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Views cached after their first lookup. seekBar and trackTitleView are dropped in onStop and
     * looked up again, and playTrack drops trackTitleView so the next updatePlaybackUi rewrites
     * the title.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * True when Playlist.isExpandable reports that the playlist is built by
     * Audio441113_PlaylistManager instead of from resource arrays. It drives loading in onCreate,
     * reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;

    /**
     * autoPlayTrack holds the launch intent's AutoPlayTrack extra, -1 for none, and
     * autoPlayPending asks for track 0. Both are consumed by onServiceConnected or refreshList,
     * whichever finds the service and the playlist together first.
     */
    private boolean autoPlayPending;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist this activity shows. It is replaced whole when Audio441113_PlaylistManager
     * reports a load or an expansion, and it is compared with the service's playlist by isSameAs
     * to decide whether playback belongs to this screen.
     */
    private Playlist playlist;
    private int autoPlayTrack = -1;

    private AudioCacheApi cacheApi;

    /**
     * True when the URI is present and differs from lastBadHtml. Example: after a stream's status
     * fetch returned null, asking for its details again skips the network and shows an empty
     * result.
     */
    private boolean hasNewHtml(String uri)
    {
        return ((uri != null) && (!uri.equals(lastBadHtml)));
    }

    private boolean isCachedFilePresent(String fileName)
    {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
               && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    // Hands the given playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            // With no playlist in the service yet, the new one is handed over directly below.
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                boolean same = true;

                // same stays true when the activity's playlist is the service's own object, or
                // matches it field by field, including items and shuffle order.
                if (playlist != servicePlaylist)
                {
                    if (playlist != null)
                    {
                        if (!ObjectUtils.equal(servicePlaylist.name, playlist.name)
                            || !ObjectUtils.equal(servicePlaylist.id, playlist.id)
                            || !ObjectUtils.equal(servicePlaylist.owner, playlist.owner)
                            || !ObjectUtils.equal(servicePlaylist.folder, playlist.folder)
                            || !ObjectUtils.equal(servicePlaylist.shuffleMode, playlist.shuffleMode)
                            || !ObjectUtils.equal(servicePlaylist.label, playlist.label)
                            || !ObjectUtils.equal(servicePlaylist.repeatMode, playlist.repeatMode)
                            || !ObjectUtils.equal(servicePlaylist.position, playlist.position)
                            || !ObjectUtils.equal(servicePlaylist.items, playlist.items)
                            || !ObjectUtils.equal(servicePlaylist.shuffleOrder, playlist.shuffleOrder))
                        {
                            same = false;
                        }
                    }
                    else
                    {
                        same = false;
                    }
                }

                // When they differ, the service keeps its own playlist unless it isSameAs the new
                // one; in that case the playing track is located in the new playlist so the new
                // object points at the same track.
                if (!same)
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's index is kept when its item at that index is still the one
                    // playing. Otherwise the playing item is searched for in the new list, first
                    // by equals and then by case-insensitive URI. Example: the playing URI sits at
                    // index 2 in the service list and at 5 in the new one, so the new playlist's
                    // current index becomes 5.
                    if ((index == -1) ||
                        !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        index = -1;

                        if (item != null)
                        {
                            if (newPlaylist.items != null)
                            {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++)
                                {
                                    if (item.equals(newPlaylist.items.get(n)))
                                    {
                                        index = n;
                                        break;
                                    }
                                }
                            }

                            if (index == -1)
                            {
                                String uri = item.uri;
                                if ((newPlaylist.items != null) && (uri != null))
                                {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++)
                                    {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri))
                                        {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // If nothing matched, index stays -1 and the new playlist keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The player state is copied so the new object reports the state the service is
                // in.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached whether or not the lists matched, unless the early return above fired.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Asks Audio441113_PlaylistManager to rebuild the playlist. An expander describing the asset
     * path and the current modes is stored as its current playlist, and the EXPAND request carries
     * the resource array ids for files, titles, descriptions and types, plus the file to save to
     * afterwards. The answer arrives as PLAYLIST_EXPANDED or ERROR, and both collapse the refresh
     * action expanded here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.eltato.djsnaketakitaki.Audio441113.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Audio441113_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetPath = "Audio441113/playlist_866588_612866_441113";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio441113_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.eltato.djsnaketakitaki.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio441113_track_files);
        intent.putExtra("com.eltato.djsnaketakitaki.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio441113_track_titles);
        intent.putExtra("com.eltato.djsnaketakitaki.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio441113_track_descriptions);
        intent.putExtra("com.eltato.djsnaketakitaki.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio441113_track_types);
        intent.putExtra("com.eltato.djsnaketakitaki.PlaylistManager.extra.FILENAME", "Audio441113_playlist.json");
        intent.putExtra("com.eltato.djsnaketakitaki.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Looks the view up on first use; while the layout lacks it, the text is simply not shown.
     * setTotalTimeText below works the same way.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Shuffle and repeat modes live in this fixed-name preferences file, while the scroll row and
     * playback state go to this activity's own getPreferences file.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.eltato.djsnaketakitaki.AudioActivity",
                                    MODE_PRIVATE);
    }

    /**
     * Reads the saved mode, defaulting to SEQUENTIAL. valueOf throws IllegalArgumentException for
     * a stored name that is not a constant and never returns null, so the fallback to the playlist
     * or the service applies only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode playMode = null;

        if (prefs != null)
        {
            String modeString = prefs.getString("PLAYLIST_MODE",
                                                Playlist.ShuffleMode.SEQUENTIAL.name());

            playMode = Playlist.ShuffleMode.valueOf(modeString);
        }

        if (playMode == null)
        {
            playMode = (playlist != null)
                    ? playlist.shuffleMode : ((audioService != null)
                    ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }

        return playMode;
    }

    /**
     * Same pattern as getShuffleMode, with key REPEAT_MODE and default OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode playMode = null;

        if (prefs != null)
        {
            String modeString = prefs.getString("REPEAT_MODE",
                                                Playlist.RepeatMode.OFF.name());

            playMode = Playlist.RepeatMode.valueOf(modeString);
        }

        if (playMode == null)
        {
            playMode = (playlist != null)
                    ? playlist.repeatMode : ((audioService != null)
                    ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }

        return playMode;
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index,
     * using commit so they are written before the method returns.
     * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, which is saved
     * as 0. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        // playerState must be non-null here, since name() is called on it.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * A null TelephonyManager counts as telephony present; only PHONE_TYPE_NONE returns false.
     * Example: a Wi-Fi-only tablet reports NONE, so the ringtone menu entry is hidden and
     * setRingtone refuses the ringtone type.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
        {
            return true;
        }
        return false;
    }

    /**
     * Builds the screen before any service is bound: controls, the list, restored state, and then
     * the playlist, either through Audio441113_PlaylistManager or from resource arrays. Binding
     * and receivers wait for onStart, so auto-play happens later in the connection callback or in
     * refreshList.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        ActionBar ab = getSupportActionBar();
        if (ab != null)
        {
            ab.show();
            ab.setTitle(R.string.Audio441113_activity_title);
        }

        // The controls stub is inflated in place. With the inflated id set to View.NO_ID, the
        // inflated layout keeps its own root id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();

            if (inflatedView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached for updatePlayPauseButtons; the other buttons only get this
        // activity as click listener, handled in onClick.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button;

        button = ((ImageButton) findViewById(R.id.prev));
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = ((ImageButton) findViewById(R.id.next));
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = ((ImageButton) findViewById(R.id.indicator_shuffle));
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = ((ImageButton) findViewById(R.id.indicator_repeat));
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // The layout must provide this RecyclerView, since it is used here and elsewhere without a
        // null check.
        playlistView = ((RecyclerView) findViewById(R.id.recycler));
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // The class array holds names relative to the package, so "Audio441113" matches
        // com.eltato.djsnaketakitaki.Audio441113. activityIndex stays -1 when the class is not
        // listed. It selects the title used by the share fallback.
        if (activityIndex == -1)
        {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String thisClassName = getClass().getName();
            String packageName = getPackageName() + ".";
            int length = classNames.length;
            int thisIndex = -1;

            for (int i = 0; i < length; ++i)
            {
                if (thisClassName.equals(packageName + classNames[i]))
                {
                    thisIndex = i;
                    break;
                }
            }

            activityIndex = thisIndex;
        }

        // restoredTrackInfo becomes true when the details dialog was open or a fetch was pending,
        // and it shortens the playlist age limit below.
        boolean restoredTrackInfo = false;

        if (savedInstanceState != null)
        {
            restoredTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredTrackInfo;
            // These key strings must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) restoredTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = getIntent();

        if (launchIntent != null)
        {
            // -1 when the extra is absent. It is consumed once the service connects or the
            // playlist is refreshed.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is busy, no new load is started; only the refresh flags are set, and
        // the progress is shown if an expansion is running.
        if (!Audio441113_PlaylistManager.isBusy(this))
        {
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // A saved playlist younger than one day is reused. When a track-info dialog or a
                // pending fetch was restored, the age limit is 0 instead.
                long maxAge = (!showingTrackInfo && !restoredTrackInfo)
                        ? DateUtils.DAY_IN_MILLIS : 0L;

                loadPlaylist(maxAge);
            }
            else // playlist not expandable
            {
                // A non-expandable playlist is built synchronously from the four string arrays
                // passed to setTracks, and refreshList shows it at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.assetPath = "Audio441113/playlist_866588_612866_441113";
                expander.state = Playlist.PlaylistExpander.ExpanderState.FROM_RESOURCES;

                Resources res = getResources();
                String[] files = res.getStringArray(R.array.Audio441113_track_files);
                String[] titles = res.getStringArray(R.array.Audio441113_track_titles);
                String[] descriptions = res.getStringArray(R.array.Audio441113_track_descriptions);
                String[] trackTypeStrings = res.getStringArray(R.array.Audio441113_track_types);

                expander.setTracks(files, titles, descriptions, trackTypeStrings);

                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();

                playlist = expander.build();
                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Only computed on a fresh start; after recreation the flags restored from the
                // bundle are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }

            if (Audio441113_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // Colours are applied last, after the controls stub has been inflated, so those views
        // exist to be tinted.
        applyColors(-1);
    }

    /**
     * SHUFFLE tints the icon with the primary colour and keeps the current drawable. SEQUENTIAL
     * and any other mode reset the shuffle icon and use the secondary colour, so the tint alone
     * shows the state.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int color;

            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and ALL_TRACKS show the plain repeat icon and ONE_TRACK the repeat-one icon. OFF ends
     * tinted with the secondary colour and the two active modes with the primary one, which the
     * final setColorFilter call applies.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            int color;

            switch (mode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a mode to the local playlist, the service's playlist, the indicator and the
     * preferences, then toasts when text was given. Turning shuffle on reshuffles the local
     * playlist. The service copies that order when the sizes agree or its list is empty, and
     * otherwise shuffles on its own. Example: 10 local order entries and 10 service items copy the
     * order; 12 service items make the service shuffle.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist =
                (audioService != null)
                ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean useOldOrder = false;

                if ((playlist != null) &&
                    (playlist.shuffleOrder != null) &&
                    ((servicePlaylist.items == null) ||
                     (servicePlaylist.items.size() == 0) ||
                     (playlist.shuffleOrder.size() == servicePlaylist.items.size())))
                {
                    // A new list, so a later reshuffle of either playlist leaves the other's order
                    // unchanged.
                    servicePlaylist.shuffleOrder =
                            new ArrayList<>(playlist.shuffleOrder);
                    useOldOrder = true;
                }

                if (!useOldOrder) servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    /**
     * Unlike shuffle, the service receives this mode through setRepeatMode instead of through its
     * playlist object. The local playlist, the indicator and the REPEAT_MODE preference follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    /**
     * One Toast is reused, so a quick series of taps replaces its text instead of queuing a toast
     * per tap. Null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The caller's click listener serves both buttons and must branch on which; a back press
     * reaches only the cancel listener.
     */
    private void showConfirmDialog(String prompt,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener);

        // The same listener also serves the Cancel button.
        builder.setNegativeButton(android.R.string.cancel, listener);

        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Redraws the seek bar, times, title and play/pause buttons from the service. When the service
     * plays this playlist and has a track, the bar spans the service's duration, and a
     * progressUpdater tick is scheduled while playing. Otherwise everything resets to 0:00 and the
     * no-track title, and the list is redrawn.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when its view has not been looked up yet, the
                    // text is unset, or it still reads no track, so an error text from the ERROR
                    // broadcast stays on screen. playTrack clears trackTitleView to force this
                    // rewrite.
                    if ((trackTitleView == null) ||
                        (statusText == null) ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    String currentTimeText;

                    // -1 marks an unknown position or duration and shows as 0:00.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        currentTimeText = TimeFormatter.format(currentPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }

                    setCurrentTimeText(currentTimeText);

                    int totalTime = audioService.getDuration();
                    String totalTimeText = (totalTime != -1) ? TimeFormatter.format(totalTime) : "0:00";

                    setTotalTimeText(totalTimeText);

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only on this screen's playlist; otherwise the time
                // label just follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromTouch)
                    {
                        if (fromTouch && (audioService != null))
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else // either no audioService, or no current playlist
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies the audio service's local broadcasts to the controls. Every broadcast is dropped
     * unless the service plays this screen's playlist, so the controls describe only that
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) return;

            if ("com.eltato.djsnaketakitaki.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.eltato.djsnaketakitaki.extra.STATE");
                intent.getIntExtra("com.eltato.djsnaketakitaki.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.State constant; valueOf throws
                // otherwise, including for an absent extra.
                AudioService.State state = AudioService.State.valueOf(stateString);

                switch (state)
                {
                    // Preparing already counts as playing for the buttons, so pause shows while
                    // the track is being prepared.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    break;

                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // A stop blanks the title unless it already reads no track.
                        if ((statusText != null) &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                    }
                    break;

                    // Playing goes through updatePlaybackUi, which redraws everything and restarts
                    // the progress ticks.
                    case Playing:
                    {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    }
                    break;

                    // A paused track blinks its elapsed time.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlinking();
                    }
                    break;

                    default:
                        break;
                }

                // The list is redrawn after any state change so rows reflect the new playback
                // state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.eltato.djsnaketakitaki.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent
                            .getIntExtra("com.eltato.djsnaketakitaki.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.eltato.djsnaketakitaki.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.eltato.djsnaketakitaki.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no track. With the service stopped, a real text is blanked
                // unless the title already reads no track.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                         (audioService.getState() == AudioService.State.Stopped))
                {
                    if ((statusText != null) &&
                        !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.eltato.djsnaketakitaki.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.eltato.djsnaketakitaki.broadcast.ERROR".equals(action))
            {
                // Errors replace the title; the next Preparing state overwrites it.
                String error = intent.getStringExtra("com.eltato.djsnaketakitaki.extra.ERROR_MESSAGE");

                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * statusText is updated even without a view, so the text is still saved across recreation.
     */
    private void setTrackTitle(String newTitle)
    {
        statusText = newTitle;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(newTitle);
        }
    }

    /**
     * isPlaying is combined with isPlayingCurrentPlaylist, so only this screen's own playback
     * shows the pause button. When both buttons exist, exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Moves the bar while the service plays, reposting itself through the seek bar every 1000 ms;
     * it stops when playback stops or the service is gone. A position of -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null) return;

            if (seekBar != null)
            {
                int position = audioService.getCurrentPosition();

                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Each run flips the elapsed-time label's visibility. timeBlinkVisible starts false, so the
     * first run hides the label.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (timeBlinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    private boolean timeBlinkVisible = false;

    /**
     * Posts the blinker task after its interval; the running flag keeps repeated Paused broadcasts
     * from posting it twice.
     */
    private void startBlinking()
    {
        if (blinker != null)
        {
            if (!blinker.running)
            {
                blinker.handler.postDelayed(blinker.task, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Removes queued blinker runs and leaves the label visible, so playback that resumes or stops
     * does not keep it hidden.
     */
    private void stopBlinking()
    {
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.handler.removeCallbacks(blinker.task);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The playlist reaches Audio441113_PlaylistManager through its static setCurrentPlaylist, not
     * as an intent extra; the SAVE request names only the file, and completion arrives as
     * PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.eltato.djsnaketakitaki.Audio441113.PlaylistManager.action.SAVE", null, this,
                                   Audio441113_PlaylistManager.class);

        intent.putExtra("com.eltato.djsnaketakitaki.PlaylistManager.extra.FILENAME", "Audio441113_playlist.json");

        Audio441113_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Asks the manager to load the saved file if it is younger than maxAge milliseconds. The reply
     * is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.eltato.djsnaketakitaki.Audio441113.PlaylistManager.action.LOAD", null, this,
                                   Audio441113_PlaylistManager.class);

        intent.putExtra("com.eltato.djsnaketakitaki.PlaylistManager.extra.FILENAME", "Audio441113_playlist.json");
        intent.putExtra("com.eltato.djsnaketakitaki.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * True only while the service plays a playlist that isSameAs this one. Controls and receivers
     * use it to decide between acting on the service and acting only on the local list.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return ((audioService != null) &&
                (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Builds a row's menu with the group id as action code and the row position as item id, both
     * decoded by onContextItemSelected. Details appear only for a real item, ringtone also needs
     * telephony, and notification, alarm and share follow their switches.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos)
    {
        if ((playlist != null) && playlist.isValidIndex(pos))
        {
            AudioItem item = playlist.getItem(pos);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                menu.add(6, // Get track info
                         pos,
                         0,
                         R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, // RINGTONE
                         pos,
                         0,
                         R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, // NOTIFICATION
                         pos,
                         0,
                         R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, // ALARM
                         pos,
                         0,
                         R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, // SHARE
                         pos,
                         0,
                         R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onTrackClicked(int pos)
    {
        if (pos < 0) return;

        playTrack(pos);
    }

    /**
     * Selects the row locally, then asks the service to play it: the playlist is handed over and a
     * play intent carries TRACK_INDEX. If not yet bound, the same intent binds so the connection
     * callback updates the UI. Nothing is sent when the adapter has no item at that position or
     * the service is not connected.
     */
    private void playTrack(int pos)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(pos);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        // The item is read from the adapter's playlist, which refreshList keeps equal to
        // this.playlist.
        AudioItem item = (adapter != null)
                ? ((adapter.playlist != null) ? adapter.playlist.getItem(pos) : null)
                : null;

        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setContinuePlayback(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

            intent.putExtra("com.eltato.djsnaketakitaki.extra.TRACK_INDEX", pos);

            startService(intent);

            // Dropping the cached title view makes updatePlaybackUi write the new now-playing
            // text.
            trackTitleView = null;

            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Routes the control buttons. Play resumes at the playlist's current index, or 0 without a
     * playlist. Next and previous go to the service only when it plays this playlist; otherwise
     * they move the local selection and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null) return;

        int id = v.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());

                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;

                intent.putExtra("com.eltato.djsnaketakitaki.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.eltato.djsnaketakitaki.extra.PLAYER_TYPE", 0);

                startService(intent);
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(intent);
            }
            else // not playing current playlist
            {
                if (playlist != null)
                {
                    playlist.moveToNext(Playlist.Trigger.MANUAL);

                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(intent);
            }
            else // not playing current playlist
            {
                if (playlist != null)
                {
                    playlist.moveToPrevious();

                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            switch (getRepeatMode())
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                  getString(R.string.repeating_current_song));
                    return;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                  getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                                  getString(R.string.repeat_is_off));
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Decodes the menu built by onCreateItemContextMenu: the item id is the row and the group id
     * the action. Every case that breaks still reaches the final return true, so only an id of -1
     * and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The list index is stored as the item id.
        int listIndex = item.getItemId();
        if (listIndex == -1) return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        switch (groupId)
        {
            // Ringtone, notification and alarm share one flow: the settings grant first if it is
            // absent, then the storage permission, both carrying the type code and row.
            case 1: // RINGTONE
            {
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(1, listIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, listIndex);
                    }

                    return true;
                }
            }
            break;

            case 2: // NOTIFICATION
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(2, listIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, listIndex);
                    }

                    return true;
                }
            }
            break;

            case 3: // ALARM
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(3, listIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, listIndex);
                    }

                    return true;
                }
            }
            break;

            // Shares describeItem's text, or the listening-to text with this activity's title when
            // the item yields none.
            case 4: // SHARE
            {
                if (shareEnabled)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(listIndex);

                        if (audioItem != null)
                        {
                            String shareString = describeItem(audioItem);

                            if (shareString.length() == 0)
                            {
                                shareString = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareString);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
            }
            break;

            // The fetch does not start here: showing the progress dialog makes onPrepareDialog
            // choose and run the right task for pendingItem.
            case 6: // Get track info
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null)
                    {
                        audioItem.trackType.isLiveStream();
                        pendingItem = audioItem;

                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            }
            return true;

            // Plays after downloading. The play request is wrapped in a PendingIntent that the
            // cache service receives as its autoplay intent, along with a second PendingIntent
            // that reloads the saved playlist. Fresh request codes from RequestCodes.next keep an
            // earlier PendingIntent with an equal intent from being reused.
            case 11: // play and download
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(listIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                    {
                        int token = RequestCodes.next();
                        String title = audioItem.title;
                        Intent audioIntent = new Intent("com.eltato.djsnaketakitaki.audio.action.PLAY", null,
                                this, AudioService.class);

                        audioIntent.putExtra("com.eltato.djsnaketakitaki.extra.TRACK_INDEX", listIndex);
                        audioIntent.putExtra("com.eltato.djsnaketakitaki.extra.PLAYER_TYPE", 0);

                        if (playlist != null)
                        {
                            audioIntent.putExtra("com.eltato.djsnaketakitaki.extra.PLAYLIST_ID",
                                    playlist.id);
                        }

                        audioIntent.putExtra("com.eltato.djsnaketakitaki.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio441113_PlaylistManager.getActionPrefix());

                        if ((title != null) && !title.isEmpty())
                        {
                            audioIntent.putExtra("com.eltato.djsnaketakitaki.extra.TITLE", title);
                        }

                        Intent reloadIntent =
                                Audio441113_PlaylistManager
                                        .createLoadIntent(this, "Audio441113_playlist.json");

                        audioIntent.putExtra("com.eltato.djsnaketakitaki.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), reloadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent
                                .getService(this, token, audioIntent, 0);

                        if (pendingIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly; otherwise the same request
                        // goes out as a DOWNLOAD intent, which also starts the service.
                        if (audioCacheService != null)
                        {
                            audioCacheService
                                    .download(audioItem.uri, false, true, pendingIntent);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.eltato.djsnaketakitaki.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.eltato.djsnaketakitaki.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.eltato.djsnaketakitaki.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.eltato.djsnaketakitaki.extra.AUTOPLAY_INTENT", pendingIntent);

                            startService(downloadIntent);
                        }

                        return true;
                    }
                }
            }
            break;

            // Queues the download without autoplay; live streams and items that are not
            // downloadable are skipped without a message.
            case 12: // download
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.eltato.djsnaketakitaki.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.eltato.djsnaketakitaki.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.eltato.djsnaketakitaki.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }
            }
            return true;

            // Only QUEUED or DOWNLOADING entries can be cancelled. The request goes to
            // FileDownloader with a timestamp and the current cache file name.
            case 13: // cancel download
            {
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null)
                    {
                        String uri = audioItem.uri;

                        if ((audioCacheService.cacheMap != null) && (uri != null) && (uri.length() > 0))
                        {
                            CacheItem.Status status = audioCacheService.cacheMap.getStatus(uri);

                            if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING))
                            {
                                Intent intent = new Intent("com.eltato.djsnaketakitaki.FileDownloader.action.CANCEL",
                                        null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.eltato.djsnaketakitaki.extra.FROM_URI", uri);
                                intent.putExtra("com.eltato.djsnaketakitaki.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                intent.putExtra("com.eltato.djsnaketakitaki.extra.AUDIO_CACHE_FILENAME",
                                        audioCacheService.currentFile);
                                audioCacheService.startService(intent);
                                return true;
                            }
                        }
                    }
                }
            }
            break;

            case 14: // play track
            case 15:
            {
                playTrack(listIndex);

                return true;
            }

            // Pause and stop act only on the current track of the playlist the service plays;
            // other rows fall through to the final return true without effect.
            case 16: // pause track
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean isCurrentTrack =
                            ((playlist.isSameAs(audioService.getPlaylist())) &&
                             (playlist.isCurrentTrack(listIndex)));

                    if (isCurrentTrack)
                    {
                        audioService.retryCount = 0;
                        audioService.setContinuePlayback(false);

                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());

                        startService(intent);

                        return true;
                    }
                }
            }
            break;

            case 17: // stop track
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean isCurrentTrack =
                            ((playlist.isSameAs(audioService.getPlaylist())) &&
                             (playlist.isCurrentTrack(listIndex)));

                    if (isCurrentTrack)
                    {
                        audioService.retryCount = 0;
                        audioService.setContinuePlayback(false);

                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());

                        startService(intent);

                        return true;
                    }
                }
            }
            break;

            // Rewinding resets the saved progress of any row, and also seeks to 0 when that row is
            // playing; the list is then redrawn to show it.
            case 18: // rewind track
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean changed = false;
                    boolean isCurrentTrack =
                            ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentTrack(listIndex)));

                    if (isCurrentTrack)
                    {
                        audioService.retryCount = 0;
                        audioService.setContinuePlayback(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getItemUri(listIndex), 0);
                        }

                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getItemUri(listIndex), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
            }
            break;

            // Deletion goes straight to the bound cache service, or through a DELETE intent when
            // it is not bound.
            case 19: // delete from cache
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(listIndex);

                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCache(audioItem.uri);
                            return true;
                        }
                        else
                        {
                            Intent intent = new Intent("com.eltato.djsnaketakitaki.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.eltato.djsnaketakitaki.extra.FROM_URI", audioItem.uri);
                            startService(intent);

                            return true;
                        }
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Share is pinned to the action bar with its icon, or removed. The refresh item is kept only
     * for expandable playlists, and a showRefreshAction call made before the menu existed is
     * replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the saved shuffle and repeat
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();

                menuItem = submenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL)
                                                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;

                switch (mode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                menuItem = submenu.findItem(id);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle entries set the mode but report unhandled, so the superclass still sees them, and
     * repeat entries need a playlist. Share prefers the service's now-playing text plus the URI of
     * a remote item, then the playlist's current item through describeItem, then the activity
     * title.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean processed;

        switch (id)
        {
            case R.id.refresh:
            {
                // The list position is saved before the playlist is replaced, so refreshList can
                // scroll back to it.
                savePlaybackState();
                expandPlaylist();

                processed = true;
            }
            break;

            // This entry only shows a toast.
            case R.id.goto_current_track:
            {
                processed = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;

            case R.id.shuffle_mode_off:
            {
                processed = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

            case R.id.shuffle_mode_on:
            {
                processed = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

            case R.id.repeat_mode_all:
            {
                processed = (playlist != null);
                if (processed) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            break;

            case R.id.repeat_mode_single:
            {
                processed = (playlist != null);
                if (processed) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            break;

            case R.id.repeat_mode_off:
            {
                processed = (playlist != null);
                if (processed) setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            break;

            case R.id.share:
            {
                String shareString = "";

                if ((audioService != null) && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        shareString = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if ((audioItem != null) && audioItem.isRemote())
                    {
                        if (shareString.length() > 0) shareString += " ";
                        shareString += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareString = describeItem(audioItem);
                }

                if (shareString.length() == 0)
                {
                    shareString = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(intent);
            }
            processed = true;
            break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }

                processed = true;
                break;

            default:
                processed = false;
                break;
        }

        if (!processed)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
        }
        else
        {
            return true;
        }

        return false;
    }

    private int lastRotation = -1;

    /**
     * Binds the audio service with a START intent and the cache service, registers the three local
     * receivers and redraws the controls. The flags and null checks keep a second onStart without
     * onStop from binding or registering twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;

            Intent startIntent = new Intent("com.eltato.djsnaketakitaki.audio.action.START", null, this,
                                            AudioService.class);

            startIntent.putExtra("com.eltato.djsnaketakitaki.extra.PLAYER_TYPE", 0);

            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            // bindService returns false when the service cannot be bound, leaving cacheBound false
            // so a later onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // The filter lists the five broadcasts AudioServiceReceiver handles.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.eltato.djsnaketakitaki.broadcast.STATE_CHANGED");
            filter.addAction("com.eltato.djsnaketakitaki.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.eltato.djsnaketakitaki.broadcast.POSITION_CHANGED");
            filter.addAction("com.eltato.djsnaketakitaki.broadcast.TRACK_CHANGED");
            filter.addAction("com.eltato.djsnaketakitaki.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.eltato.djsnaketakitaki.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.eltato.djsnaketakitaki.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.eltato.djsnaketakitaki.Audio441113.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.eltato.djsnaketakitaki.Audio441113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.eltato.djsnaketakitaki.Audio441113.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.eltato.djsnaketakitaki.Audio441113.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.eltato.djsnaketakitaki.Audio441113.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * On return from the background, an expandable playlist follows the manager's last status:
     * EXPANDED starts a new expansion, SAVED reloads the file if it is younger than a day, and
     * other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.resetInterstitialTimer();
            PlaylistStatus status = Audio441113_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * The playlist is saved unless a save is already running. A bind still pending is unbound too.
     * Unbinding clears both flags, so the next onStart binds again. View references are dropped
     * and looked up again later.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio441113_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        // Cancelling with interruption stops the reconciliation at its next isCancelled check.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped and looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        // The refresh action is collapsed and any deferred expand request dropped while the screen
        // is stopped.
        hideRefreshAction();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the scroll row and playback state whenever the activity leaves the foreground, so
     * refreshList can scroll back later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();
        retainedForConfig = false;
    }

    /**
     * Writes the details-dialog state, the refresh flags and the title text under the keys
     * onCreate reads. The scroll offset is taken live from the dialog's scroll view while it
     * shows; otherwise none is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        if (pendingItem != null) state.putParcelable("GettingTrackInfo", pendingItem);
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null))
        {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                trackInfoScrollY = v.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    /**
     * Empties the track-info fields.
     */
    void clearTrackInfo()
    {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * Readies the track-info dialog for a new item: its scroll offset goes back to the top.
     */
    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Fills the details dialog from the trackInfo fields. Artist, album, year, stream status and
     * description each show heading, divider and text only when non-empty, and hide all three
     * otherwise. The title falls back to the no-title string.
     */
    void refreshTrackInfoViews()
    {
        if (trackInfoView == null) return;

        TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (tv != null)
        {
            String title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                    ? trackInfoTitle : getString(R.string.track_has_no_title);

            tv.setText(title);
        }

        View headingView = trackInfoView.findViewById(R.id.artist_heading);
        View lineView = trackInfoView.findViewById(R.id.artist_line);
        TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
            if (headingView != null) headingView
                    .setVisibility(View.VISIBLE);
            if (lineView != null) lineView.setVisibility(View.VISIBLE);
            if (textView != null)
            {
                textView.setText(trackInfoArtist);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (headingView != null) headingView
                    .setVisibility(View.GONE);
            if (lineView != null) lineView.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
        }

        headingView = trackInfoView.findViewById(R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
            if (headingView != null) headingView
                    .setVisibility(View.VISIBLE);
            if (lineView != null) lineView.setVisibility(View.VISIBLE);
            if (textView != null)
            {
                textView.setText(trackInfoAlbum);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (headingView != null) headingView
                    .setVisibility(View.GONE);
            if (lineView != null) lineView.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
        }

        headingView = trackInfoView.findViewById(R.id.year_heading);
        lineView = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
            if (headingView != null) headingView
                    .setVisibility(View.VISIBLE);
            if (lineView != null) lineView.setVisibility(View.VISIBLE);
            if (textView != null)
            {
                textView.setText(trackInfoYear);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (headingView != null) headingView
                    .setVisibility(View.GONE);
            if (lineView != null) lineView.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
        }

        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
            if (headingView != null) headingView
                    .setVisibility(View.VISIBLE);
            if (lineView != null) lineView.setVisibility(View.VISIBLE);
            if (textView != null)
            {
                textView.setText(trackInfoShoutcast);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (headingView != null) headingView
                    .setVisibility(View.GONE);
            if (lineView != null) lineView.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
        }

        headingView = trackInfoView.findViewById(R.id.description_heading);
        lineView = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);

        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
            if (headingView != null) headingView
                    .setVisibility(View.VISIBLE);
            if (lineView != null) lineView.setVisibility(View.VISIBLE);
            if (textView != null)
            {
                textView.setText(trackInfoDescription);
                textView.setVisibility(View.VISIBLE);

                // The scroll offset is restored by posting, after layout, and only inside the
                // description branch, so a dialog without a description opens at the top.
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    scrollView.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        }
        else
        {
            if (headingView != null) headingView
                    .setVisibility(View.GONE);
            if (lineView != null) lineView.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
        }
    }

    /**
     * For the progress dialog this starts the details fetch for pendingItem. Live streams use the
     * stream info task unless hasNewHtml rules the URI out, assets use AssetTagTask with a file
     * descriptor, and everything else uses RemoteTagTask. Each path ends in the details dialog;
     * with no pendingItem the progress dialog is just removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case (DIALOG_TRACK_INFO):
            {
                // The details view is refreshed from the stored fields whenever the dialog is
                // shown again while showingTrackInfo is set.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    refreshTrackInfoViews();
                    return;
                }
            }
            break;

            case (DIALOG_GETTING_TRACK_INFO):
            {
                final AudioItem item = this.pendingItem;

                if (item != null)
                {
                    if (item.trackType.isLiveStream())
                    {
                        if (hasNewHtml(item.uri))
                        {
                            this.pendingItem = item;

                            ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener()
                            {
                                @Override
                                public void onShoutcastInfo(MediaResult result)
                                {
                                    // A null result records the URI as failed, so it is not
                                    // fetched again until another stream fails.
                                    if (result == null)
                                    {
                                        lastBadHtml = item.uri;
                                    }

                                    showTrackInfo(item, result);
                                }
                            });
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }

                        // A stream whose last fetch failed gets an empty result without a network
                        // request.
                        showTrackInfo(item, MediaResult.empty());
                        return;
                    }

                    this.pendingItem = item;

                    // Shared by the asset and remote tasks. It posts to the handler before
                    // removing the progress dialog and opening the details one, and it falls back
                    // to the item title when the tags have none.
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                    {
                        @Override
                        public void onTrackInfo(final String title, final String artist,
                                                final String album, final String year)
                        {
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        trackInfoTitle = ((title != null) && (title.length() > 0))
                                                ? title : item.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    if (item.isAsset())
                    {
                        AssetTagTask task = new AssetTagTask(listener);
                        infoTask = task;

                        try
                        {
                            String fileName = item.uri;
                            String folder = playlist.folder;
                            // Example: folder "music" and file "a.mp3" give "music/a.mp3"; a null
                            // or empty folder uses the file name alone.
                            String path = ((folder != null) && !"".equals(folder))
                                    ? folder + "/" + fileName : fileName;

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the details dialog still opens, with
                            // an empty result.
                            e.printStackTrace();

                            infoTask = null;
                            this.pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(item, MediaResult.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }

                    RemoteTagTask task = new RemoteTagTask(listener);
                    infoTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }
                else // pendingItem == null
                {
                    // Nothing to fetch, so the progress dialog is removed on the handler's next
                    // turn.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    /**
     * Creates the two managed dialogs. The details view is inflated here and kept in trackInfoView
     * for refreshTrackInfoViews and onSaveInstanceState; OK and cancel both clear
     * showingTrackInfo. Cancelling the progress dialog cancels the running task and drops
     * pendingItem, but only while a task exists.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case (DIALOG_TRACK_INFO):
            {
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);

                return builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case (DIALOG_GETTING_TRACK_INFO):
            {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return pd;
            }

            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Cancels a running details task and drops the item and service references; the bindings were
     * already released in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Receives results from Audio441113_PlaylistManager. A load or expansion replaces
     * this.playlist with the manager's current playlist, reapplies the saved modes, reconciles
     * with the service through syncServicePlaylist and redraws. NOT_LOADED falls back to
     * expandPlaylist, and an expansion error collapses the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.eltato.djsnaketakitaki.Audio441113.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Evaluated against the old playlist field, before the local variable below
                // shadows it: true when the service has no playlist or plays the one being
                // replaced.
                boolean isPlayingCurrentPlaylist =
                        ((audioService != null) &&
                         ((audioService.getPlaylist() == null) ||
                          audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio441113_PlaylistManager.getCurrentPlaylist();

                if (playlist != null)
                {
                    Audio441113.this.playlist = playlist;
                    // The saved preference modes override whatever the loaded file held.
                    Audio441113.this.playlist.repeatMode = repeatMode;
                    Audio441113.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio441113.this.playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is saved again once the modes are applied.
                    savePlaylist();

                    // A service that was on the old playlist is switched to the new object.
                    if (isPlayingCurrentPlaylist)
                    {
                        audioService.setPlaylist(Audio441113.this.playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();

                    if ((audioService != null) && isPlayingCurrentPlaylist() &&
                        (audioService.getState() == AudioService.State.Paused))
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.eltato.djsnaketakitaki.Audio441113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.eltato.djsnaketakitaki.Audio441113.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isPlayingCurrentPlaylist =
                        ((audioService != null) &&
                         ((audioService.getPlaylist() == null) ||
                          audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio441113_PlaylistManager.getCurrentPlaylist();

                if (playlist != null)
                {
                    Audio441113.this.playlist = playlist;
                    Audio441113.this.playlist.repeatMode = repeatMode;
                    Audio441113.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio441113.this.playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlayingCurrentPlaylist)
                    {
                        audioService.setPlaylist(Audio441113.this.playlist);
                        audioService.retryCount = 0;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.eltato.djsnaketakitaki.Audio441113.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.eltato.djsnaketakitaki.Audio441113.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr = intent.getStringExtra("com.eltato.djsnaketakitaki.PlaylistManager.extra.STATUS");

                if (statusStr != null)
                {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                        }
                        break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.eltato.djsnaketakitaki.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.eltato.djsnaketakitaki.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
