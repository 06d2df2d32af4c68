/*
 * Runnable that shows the owner's track info dialog for an item without reading any tags. It
 * closes the fetch progress dialog, fills the owner's track info fields from the item alone, and
 * opens the info dialog. It calls dialog methods, which Android requires on the main thread.
 */
package com.galdaza.slowremix.dj;

final class Audio566317_ShowTrackInfoTask
  implements Runnable
{
  final Audio566317 owner;
  final AudioItem item;
  
  Audio566317_ShowTrackInfoTask(Audio566317 activity, AudioItem item)
  {
    this.owner = activity;
    this.item = item;
  }
  
  /**
   * This shows the info dialog with only title and description. Every other field is reset to
   * empty so an earlier track's values never appear.
   */
  public final void run()
  {
    this.owner.removeDialog(Audio566317.GET_TRACK_INFO_DIALOG);
    this.owner.resetTrackInfoRequest();
    // Prepared before the fields are filled, while the loaded listener prepares after them.
    this.owner.prepareTrackInfoDialog();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.updateTrackInfoText();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(Audio566317.SHOW_TRACK_INFO_DIALOG);
  }
}
