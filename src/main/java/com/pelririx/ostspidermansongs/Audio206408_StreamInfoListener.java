/*
 * Routes the outcome of a stream-info fetch for one item back to the activity: a result goes to
 * showTrackInfo together with the item, while errors only touch lastBadHtml, and only for the two
 * codes handled below.
 */
package com.pelririx.ostspidermansongs;

final class Audio206408_StreamInfoListener implements DownloadCallbacks.DownloadListener
{
    final Audio206408 audio;
    final AudioItem item;

    Audio206408_StreamInfoListener(final Audio206408 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackInfo2 result)
    {
        // The item from the constructor goes along, so the activity knows which track the result
        // belongs to.
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String badHtml, final int badHtmlCode)
    {
        // Only codes -3 and -1 record the stream URL on the activity. Every other code is
        // ignored.
        switch (badHtmlCode)
        {
            case ResourceReader.ERROR_UNKNOWN_HOST:
            case ResourceReader.ERROR_COULD_NOT_CONNECT:
            {
                audio.lastBadHtml = badHtml;
                break;
            }
            default:
            {
                break;
            }
        }
    }
}
