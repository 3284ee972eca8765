/*
 * An IntentService that stores a map as its Parcel bytes in a private file. onStart swaps the map
 * extra before the request is queued. onHandleIntent then writes it on the single worker thread
 * with MODE_PRIVATE, which replaces any earlier contents, and broadcasts the outcome.
 */
package com.pelririx.ostspidermansongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes an AudioCacheMap to an app-private file and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_AUDIO_CACHE = "com.pelririx.ostspidermansongs.extra.AUDIO_CACHE";
    private static final String EXTRA_FILENAME = "com.pelririx.ostspidermansongs.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Within one process the extra is the live map, so it is copied here, on the main thread,
        // before the worker writes it.
        AudioCacheMap cache = null != intent ? (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE) : null;
        if (null != cache) {
            // The copy is made by a marshall and unmarshall round trip, so it has the same records
            // and no listener.
            intent.putExtra(EXTRA_AUDIO_CACHE, AudioCacheMap.unmarshall(cache.marshall()));
        }
        super.onStart(intent, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        // The result stays ERROR unless the write completes. A missing name or a missing map gives
        // ERROR without touching the file.
        String result = "ERROR";
        if (null != fileName && fileName.length() > 0 && null != cache) {
            try (FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                out.write(cache.marshall());
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // The result word becomes the action suffix, so receivers tell SAVED from ERROR by action;
        // the file name is sent either way.
        Intent broadcast = new Intent("com.pelririx.ostspidermansongs.AudioCacheSaver.broadcast." + result);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(broadcast);
    }
}
