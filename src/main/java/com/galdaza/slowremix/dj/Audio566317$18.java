package com.galdaza.slowremix.dj;

final class Audio566317$18
  implements Runnable
{
  final Audio566317 this$0;
  final AudioItem val$item;
  
  Audio566317$18(Audio566317 paramAudio566317, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio566317;
    this.val$item = paramAudioItem;
  }
  
  /**
   * This shows the info dialog with only title and description. Every other field is reset to
   * empty so an earlier track's values never appear.
   */
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.resetTrackInfoRequest();
    this.this$0.prepareTrackInfoDialog();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.updateTrackInfoText();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
