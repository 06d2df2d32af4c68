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
		// Only a wrong answer or no answer records the URL as lastBadUrl. All other reasons are
		// ignored here.
		if (reason == TrackInfoLoader.ERROR_WRONG_ANSWER
				|| reason == TrackInfoLoader.ERROR_NO_ANSWER) {
			this.owner.lastBadUrl = url;
		}
	}
}
