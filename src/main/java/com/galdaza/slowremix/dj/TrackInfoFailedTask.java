package com.galdaza.slowremix.dj;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {
	final Audio566296 owner;

	TrackInfoFailedTask(Audio566296 activity) {
		this.owner = activity;
	}

	@Override
	public final void run() {
		// This only removes dialog 3 and shows a toast. No trackInfo fields change.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
