/*
 * Copies one track, from the app's assets or a URL, into the public ringtones, notifications or
 * alarms folder, registers it with the MediaStore and sets it as the default sound of that type.
 * onHandleIntent runs on the IntentService worker thread and reports the outcome with one
 * broadcast, RINGTONE_SET or ERROR. On Android 10 and later the MediaStore row is inserted first
 * and the file written through it; earlier, the file is written first and then a row pointing to
 * it is inserted.
 */
package com.pelririx.ostspidermansongs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/** Makes a track the default ringtone, notification or alarm sound, copied into the public sounds folder. */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.pelririx.ostspidermansongs.SetRingtoneService.";

    /**
     * Extra keys, read from the start intent: AUDIO_ITEM is required and the other two are
     * optional.
     */
    static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    /**
     * RINGTONE_SET and ERROR are broadcast actions; ERROR_MESSAGE is the extra carrying the
     * failure text.
     */
    static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ERROR = PREFIX + "ERROR";
    static final String ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        // A request without a type sets the ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent broadcast;
        try {
            // The default is changed only after save returns a MediaStore row, so a failed copy
            // never changes it.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, save(item, intent.getStringExtra(AUDIO_FOLDER), type));
            broadcast = new Intent(RINGTONE_SET);
        } catch (Exception e) {
            // Any exception, including the NullPointerException from a missing item, becomes an
            // ERROR broadcast carrying the exception's string form.
            broadcast = new Intent(ERROR);
            broadcast.putExtra(ERROR_MESSAGE, String.valueOf(e));
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }

    /**
     * Asset tracks are read at folder + "/" + uri (the uri alone when there is no folder), others
     * from their URL. From Android 10 the MediaStore makes the file in the public folder; before,
     * the file is written there and then added.
     */
    private Uri save(AudioItem item, String folder, int type) throws IOException {
        String path = item.uri;
        InputStream in;
        if (item.isAsset()) {
            if ((folder != null) && !"".equals(folder)) {
                path = folder + "/" + path;
            }
            in = getAssets().open(path);
        } else {
            URL url = new URL(path);
            path = url.getPath();
            in = url.openStream();
        }
        try {
            String name = new File(path).getName();
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The type is guessed from the name's extension, falling back to audio/mpeg.
            values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
            // For the three known types exactly one flag is true. Any other type is rejected by
            // directoryFor before a row is written.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryFor(type));
                uri = getContentResolver().insert(table, values);
                // A refused insert skips the copy and is reported by the check below.
                if (uri != null) {
                    copy(in, getContentResolver().openOutputStream(uri));
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir);
                }
                File file = new File(dir, name);
                // copy closes this output stream, while the input is closed by the outer finally.
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // An earlier row for the same file is replaced.
                getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
                uri = getContentResolver().insert(table, values);
            }
            // Both branches end here, so a null row from either one becomes an IOException.
            if (uri == null) {
                throw new IOException("The MediaStore did not take " + name);
            }
            return uri;
        } finally {
            in.close();
        }
    }

    /**
     * Reads until read returns 0 or less and always closes out, even after a failed write; in is
     * left for the caller to close.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }

    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                // An unknown type fails here, before anything is written or inserted.
                throw new IllegalArgumentException("Unknown sound type " + type);
        }
    }
}
