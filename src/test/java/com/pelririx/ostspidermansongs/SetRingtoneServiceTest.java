/*
 * Runs SetRingtoneService directly on intents shaped like those a screen sends. It checks the
 * outcome through the result broadcast and the default sounds that Robolectric's RingtoneManager
 * and MediaStore record. setSound registers a receiver for the service's two result actions, runs
 * onHandleIntent on the test thread, then idles the main looper so the broadcast is delivered.
 * Asset tracks are read from the given asset folder and a remote file track is fetched from a
 * local HTTP server. Each test also checks that sound types it did not set stay unset.
 */
package com.pelririx.ostspidermansongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix of the service's extras and result actions.
     */
    private static final String P = "com.pelririx.ostspidermansongs.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the service as Audio198005.setAsSound starts it; returns what the screen's receiver filter hears. */
    private List<Intent> setSound(AudioItem item, int type) {
        final List<Intent> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // With CATEGORY_DEFAULT in the filter, broadcasts with no category or with DEFAULT both
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        // An explicit component; the folder tells the service where asset tracks live.
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", "Audio198005/playlist_671527_645423_198005");
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // onHandleIntent runs on the caller's thread, so any copy or download is done when it
        // returns; the idle then delivers the queued broadcasts.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return heard;
    }

    /** The file behind the MediaStore row that is the default sound of this type. */
    private File defaultSoundFile(int type) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // The DATA column holds the file path of the MediaStore row that the default URI points
        // to.
        Cursor cursor = app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
        cursor.moveToFirst();
        return new File(cursor.getString(0));
    }

    @Test
    public void assetTrackBecomesTheRingtone() {
        AudioItem item = new AudioItem("track1.mp3", "Track 1", "", AudioItem.TrackType.ASSET);
        List<Intent> heard = setSound(item, RingtoneManager.TYPE_RINGTONE);

        // The service's error message is the assertion message, so a failure shows why ERROR was
        // sent instead.
        assertEquals(heard.get(0).getStringExtra(P + "ERROR_MESSAGE"), P + "RINGTONE_SET", heard.get(0).getAction());
        File file = defaultSoundFile(RingtoneManager.TYPE_RINGTONE);
        // The file lands in a directory named for the sound type; 64 is the length the test
        // expects for the track1.mp3 asset.
        assertEquals(Environment.DIRECTORY_RINGTONES, file.getParentFile().getName());
        assertEquals(64, file.length());
        // Only the requested type changes; the alarm default stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void missingAssetIsAnErrorAndKeepsTheDefault() {
        AudioItem item = new AudioItem("missing.mp3", "Missing", "", AudioItem.TrackType.ASSET);
        List<Intent> heard = setSound(item, RingtoneManager.TYPE_RINGTONE);

        assertEquals(P + "ERROR", heard.get(0).getAction());
        assertNotNull(heard.get(0).getStringExtra(P + "ERROR_MESSAGE"));
        // A failed copy leaves the ringtone default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void remoteTrackIsDownloadedIntoTheAlarmsFolder() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sounds/bell.mp3", exchange -> {
            // The declared length of 5 matches the five bytes written.
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write(new byte[] {1, 2, 3, 4, 5});
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/sounds/bell.mp3";
            // A FILE track with an http URL, so the service must download it; TYPE_ALARM selects
            // the alarms directory.
            List<Intent> heard = setSound(new AudioItem(url, "Bell", "", AudioItem.TrackType.FILE), RingtoneManager.TYPE_ALARM);

            assertEquals(heard.get(0).getStringExtra(P + "ERROR_MESSAGE"), P + "RINGTONE_SET", heard.get(0).getAction());
            File file = defaultSoundFile(RingtoneManager.TYPE_ALARM);
            assertEquals(Environment.DIRECTORY_ALARMS, file.getParentFile().getName());
            // The saved file holds exactly the five bytes served.
            assertEquals(5, file.length());
            // Setting the alarm leaves the ringtone default unset.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        } finally {
            server.stop(0);
        }
    }
}
