package com.galdaza.slowremix.dj;

final class TrackInfoCallback implements TrackInfoLoader.Callback {
	final Audio566296 owner;
	final AudioItem item;

	TrackInfoCallback(Audio566296 activity, AudioItem ai) {
		owner = activity;
		item = ai;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.handleTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int reason) {
		// Only reasons -3 and -1 record the URL as lastBadUrl. All other error codes are ignored
		// here.
		if (reason == -3 || reason == -1) {
			this.owner.lastBadUrl = url;
		}
	}
}
