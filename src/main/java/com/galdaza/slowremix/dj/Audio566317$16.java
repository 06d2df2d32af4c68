package com.galdaza.slowremix.dj;

final class Audio566317$16
  implements TrackInfoLoader.Callback
{
  final Audio566317 this$0;
  final AudioItem val$item;
  
  Audio566317$16(Audio566317 paramAudio566317, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio566317;
    this.val$item = paramAudioItem;
  }
  
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.this$0.handleTrackInfo(this.val$item, paramTrackInfo);
  }
  
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 store the message in lastBadHtml; any other code is ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.this$0.lastBadHtml = paramString;
    }
  }
}
