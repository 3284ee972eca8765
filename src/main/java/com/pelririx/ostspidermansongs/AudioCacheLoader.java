/*
 * An IntentService whose worker thread reads the file named by the FILENAME extra and rebuilds the
 * map with AudioCacheMap.unmarshall. The reply intent is created as ERROR and switched to LOADED
 * only after the read and unmarshall finish, so any exception leaves it as ERROR. Either reply
 * carries the file name back.
 */
package com.pelririx.ostspidermansongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads an AudioCacheMap from an app-private file (a missing file gives an empty map) and
 * broadcasts LOADED with it, or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.pelririx.ostspidermansongs.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        Intent broadcast = new Intent("com.pelririx.ostspidermansongs.AudioCacheLoader.broadcast.ERROR");
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        // A null or empty name skips the read, so ERROR is sent.
        if (null != fileName && fileName.length() > 0) {
            try {
                AudioCacheMap cache = new AudioCacheMap();
                if (getFileStreamPath(fileName).exists()) {
                    cache = AudioCacheMap.unmarshall(read(fileName));
                }
                broadcast.setAction("com.pelririx.ostspidermansongs.AudioCacheLoader.broadcast.LOADED");
                broadcast.putExtra("com.pelririx.ostspidermansongs.extra.AUDIO_CACHE", cache);
            } catch (IOException | RuntimeException e) {
                // An unreadable or damaged file is reported as ERROR.
            }
        }
        sendBroadcast(broadcast);
    }

    private byte[] read(String fileName) throws IOException {
        try (FileInputStream in = openFileInput(fileName)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop; each chunk of up to
            // 8192 bytes is appended, so the whole file is held in memory.
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        }
    }
}
