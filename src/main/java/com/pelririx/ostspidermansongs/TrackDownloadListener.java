/*
 * Receives the download outcome for one AudioItem: a result goes to owner.showTrackInfo with that
 * item. Errors are recorded only for unknown-host and could-not-connect codes, by storing the text
 * in owner.lastErrorHtml; other failure codes are ignored.
 */
package com.pelririx.ostspidermansongs;

final class TrackDownloadListener implements DownloadCallbacks.DownloadListener {
	
	private final Audio206394 owner;
	private final AudioItem item;
	
	TrackDownloadListener(Audio206394 controller, AudioItem item) {
		this.owner = controller;
		this.item = item;
	}
	
	@Override
	public final void onError(String text, int failureCode) {
		switch (failureCode) {
		case ResourceReader.ERROR_UNKNOWN_HOST:
		case ResourceReader.ERROR_COULD_NOT_CONNECT:
			owner.lastErrorHtml = text;
			break;
		default:
			break;
		}
	}

	@Override
	public final void onResult(TrackInfo2 result) {
		owner.showTrackInfo(item, result);
	}

}
