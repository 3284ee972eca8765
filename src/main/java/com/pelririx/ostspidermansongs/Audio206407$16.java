package com.pelririx.ostspidermansongs;

final class Audio206407$16 implements DownloadCallbacks.DownloadListener {
    final Audio206407 audio;
    final AudioItem item;
    Audio206407$16(Audio206407 paramAudio206407, AudioItem paramAudioItem) {
        audio = paramAudio206407;
        item = paramAudioItem;
    }

    @Override
    public final void onResult(TrackInfo2 result) {
        // The result is handed to showTrackInfo together with the item this listener was created
        // for.
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(java.lang.String msg, int statusType) {
        // Only status types -3 and -1 store the message in lastHtml; all other types are ignored.
        switch (statusType) {
            case -3:
            case -1: 
                audio.lastHtml = msg;
                break;
        }
    }
}
