package com.eltato.djsnaketakitaki;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Copies a playlist sound into the shared ringtone, notification or alarm folder, registers it
 * with the media store and makes it the default sound of that type. The outcome goes out as a
 * local RINGTONE_SET broadcast, carrying the type and the sound's content uri, or as ERROR.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.eltato.djsnaketakitaki.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.eltato.djsnaketakitaki.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.eltato.djsnaketakitaki.SetRingtoneService.RINGTONE_TYPE";
    /** The content uri of the new default sound, as a Uri. */
    static final String EXTRA_RINGTONE_URI = "com.eltato.djsnaketakitaki.SetRingtoneService.RINGTONE_URI";
    static final String ACTION_RINGTONE_SET = "com.eltato.djsnaketakitaki.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.eltato.djsnaketakitaki.SetRingtoneService.ERROR";

    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Runs on the service's worker thread. Any failure, from a missing extra to a refused
     * settings write, ends in the ERROR broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if (intent == null) {
                sendError();
                return;
            }

            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);

            File directory = getDirectory(type);
            String name = getFileName(item);
            if ((directory == null) || (name == null)) {
                sendError();
                return;
            }

            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Unable to create " + directory);
            }

            File file = new File(directory, name);
            copy(item, folder, file);

            Uri uri = register(item, file, type);
            if (uri == null) {
                sendError();
                return;
            }

            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            Intent i = new Intent(ACTION_RINGTONE_SET);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_RINGTONE_TYPE, type);
            i.putExtra(EXTRA_RINGTONE_URI, uri);
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers a SecurityException from the settings write or the store.
            e.printStackTrace();
            sendError();
        }
    }

    private void sendError() {
        Intent i = new Intent(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /** The shared folder for a RingtoneManager type; null for any other value. */
    private static File getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS);
            case RingtoneManager.TYPE_ALARM:
                return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS);
            default:
                return null;
        }
    }

    /** The last segment of the item's uri; null when there is no item or no name. */
    private static String getFileName(AudioItem item) {
        String name = ((item != null) && (item.uri != null)) ? Uri.parse(item.uri).getLastPathSegment() : null;
        return ((name != null) && (name.length() > 0)) ? name : null;
    }

    /**
     * An asset comes from folder/uri (just uri when the folder is empty, as in the activity); a
     * remote item from its URL.
     */
    private void copy(AudioItem item, String folder, File file) throws IOException {
        InputStream in;
        if (item.isRemote()) {
            URLConnection connection = new URL(item.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            in = connection.getInputStream();
        } else {
            in = getAssets().open(((folder != null) && (folder.length() > 0))
                    ? folder + "/" + item.uri : item.uri);
        }
        try (InputStream source = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = source.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }

    /**
     * The media store uri of the file: the existing row for its path, or a new row flagged for
     * this type only. Null when the store refuses the insert.
     */
    private Uri register(AudioItem item, File file, int type) {
        String path = file.getAbsolutePath();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentResolver resolver = getContentResolver();

        Cursor cursor = resolver.query(contentUri, new String[]{MediaStore.Audio.Media._ID},
                                       MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return ContentUris.withAppendedId(contentUri, cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(file.getName()));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        return resolver.insert(contentUri, values);
    }

    /** The MIME type for the file's extension, or "audio/*" when it is not known. */
    private static String getMimeType(String name) {
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            String extension = name.substring(dot + 1).toLowerCase(Locale.US);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mimeType != null) {
                return mimeType;
            }
        }
        return "audio/*";
    }
}
