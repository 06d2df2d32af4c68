package com.galdaza.slowremix.dj;

final class ShowTrackInfoTask implements Runnable {
	final Audio566296 owner;
	final AudioItem item;

	ShowTrackInfoTask(Audio566296 activity, AudioItem ai) {
		owner = activity;
		item = ai;
	}

	@Override
	public final void run() {
		// This shows the track info dialog with only the item's title and description. Artist,
		// album, year and Shoutcast are cleared.
		owner.removeDialog(Audio566296.DIALOG_GETTING_TRACK_INFO);
		owner.resetTrackInfoRequest();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoText();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio566296.DIALOG_TRACK_INFO);
	}
}
