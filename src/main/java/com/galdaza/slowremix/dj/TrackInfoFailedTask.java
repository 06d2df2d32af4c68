package com.galdaza.slowremix.dj;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {
	final Audio566296 owner;

	TrackInfoFailedTask(Audio566296 activity) {
		this.owner = activity;
	}

	@Override
	public final void run() {
		// This only removes the progress dialog and shows a toast. No trackInfo fields change.
		owner.removeDialog(Audio566296.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
