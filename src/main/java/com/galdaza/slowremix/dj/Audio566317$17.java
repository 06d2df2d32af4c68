package com.galdaza.slowremix.dj;

final class Audio566317$17
  implements TrackInfoLoader.Callback
{
  final Audio566317 this$0;
  final AudioItem val$item;
  
  Audio566317$17(Audio566317 paramAudio566317, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio566317;
    this.val$item = paramAudioItem;
  }
  
  public final void onTrackInfo(TrackInfo paramTrackTags)
  {
    this.this$0.removeDialog(3);
    this.this$0.resetTrackInfoRequest();
    this.this$0.trackInfoTitle = this.val$item.title;
    // Null tags still open the dialog. Artist, album and year are set to empty so that values from
    // a previously shown track do not carry over.
    if (paramTrackTags != null)
    {
      this.this$0.trackInfoArtist = paramTrackTags.artist;
      this.this$0.trackInfoAlbum = paramTrackTags.album;
      this.this$0.trackInfoYear = paramTrackTags.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.updateTrackInfoText();
    this.this$0.showingTrackInfo = true;
    this.this$0.prepareTrackInfoDialog();
    this.this$0.showDialog(2);
  }
}
