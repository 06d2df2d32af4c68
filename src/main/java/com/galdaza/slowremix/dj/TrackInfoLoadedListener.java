package com.galdaza.slowremix.dj;

final class TrackInfoLoadedListener implements TrackInfoLoader.Callback {
	final Audio566296 owner;
	final AudioItem item;

	TrackInfoLoadedListener(Audio566296 activity, AudioItem ai) {
		owner = activity;
		item = ai;
	}

	@Override
	public final void onTrackInfo(TrackInfo metadata) {
		// The progress dialog is removed before the track info dialog is shown. Title and
		// description always come from the item. Null metadata leaves artist, album and year blank.
		owner.removeDialog(Audio566296.DIALOG_GETTING_TRACK_INFO);
		owner.resetTrackInfoRequest();
		owner.trackInfoTitle = item.title;
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.updateTrackInfoText();
		owner.showingTrackInfo = true;
		// Every trackInfo field is set before the dialog is prepared and shown.
		owner.prepareTrackInfoDialog();
		owner.showDialog(Audio566296.DIALOG_TRACK_INFO);
	}
}
