/*
 * Callback that turns a finished tag load into the owner's info dialog. It closes the progress
 * dialog and copies title and description from the item and artist, album and year from the tags.
 * It then clears the stream field and shows the dialog.
 */
package com.galdaza.slowremix.dj;

final class Audio566317_TrackInfoLoadedListener
  implements TrackInfoLoader.Callback
{
  final Audio566317 owner;
  final AudioItem item;
  
  Audio566317_TrackInfoLoadedListener(Audio566317 activity, AudioItem item)
  {
    this.owner = activity;
    this.item = item;
  }
  
  public final void onTrackInfo(TrackInfo tags)
  {
    this.owner.removeDialog(Audio566317.GET_TRACK_INFO_DIALOG);
    this.owner.resetTrackInfoRequest();
    this.owner.trackInfoTitle = this.item.title;
    // Null tags still open the dialog. Artist, album and year are set to empty so that values from
    // a previously shown track do not carry over.
    if (tags != null)
    {
      this.owner.trackInfoArtist = tags.artist;
      this.owner.trackInfoAlbum = tags.album;
      this.owner.trackInfoYear = tags.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    // The stream field never comes from file tags, so it is cleared in both cases.
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.updateTrackInfoText();
    this.owner.showingTrackInfo = true;
    // Runs after updateTrackInfoText, so the dialog is prepared with the new text already set.
    this.owner.prepareTrackInfoDialog();
    this.owner.showDialog(Audio566317.SHOW_TRACK_INFO_DIALOG);
  }
}
