package com.pelririx.ostspidermansongs;

/**
 * Forwards a finished download to this$0 for val$audioItem.
 */
final class Audio206395$16 implements DownloadCallbacks.DownloadListener {
    final /* synthetic */ Audio206395 this$0;
    final /* synthetic */ AudioItem val$audioItem;
    
    Audio206395$16(Audio206395 audio206395, final AudioItem val$audioItem) {
        this.this$0 = audio206395;
        this.val$audioItem = val$audioItem;
    }
    
    @Override
    public final void onResult(final TrackInfo2 downloadResult) {
        this.this$0.showTrackInfo(this.val$audioItem, downloadResult);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only codes -1 and -3 keep the returned HTML in lastBadHtml. All other codes are ignored.
        switch (n) {
            case -1:
            case -3: {
                this.this$0.lastBadHtml = lastBadHtml;
            }
            default: {}
        }
    }
}
