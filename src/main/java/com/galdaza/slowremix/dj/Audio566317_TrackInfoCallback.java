/*
 * Callback that passes loaded tags, or null, to the owner's handleTrackInfo together with the item
 * it was made for. It records the URL of a failed lookup in the owner's lastBadUrl.
 */
package com.galdaza.slowremix.dj;

final class Audio566317_TrackInfoCallback
  implements TrackInfoLoader.Callback
{
  final Audio566317 owner;
  final AudioItem item;
  
  Audio566317_TrackInfoCallback(Audio566317 activity, AudioItem item)
  {
    this.owner = activity;
    this.item = item;
  }
  
  public final void onTrackInfo(TrackInfo info)
  {
    this.owner.handleTrackInfo(this.item, info);
  }
  
  public final void onError(String url, int reason)
  {
    // Only a wrong answer or no answer stores the URL in lastBadUrl; any other reason is ignored.
    if ((reason == TrackInfoLoader.ERROR_WRONG_ANSWER)
        || (reason == TrackInfoLoader.ERROR_NO_ANSWER)) {
      this.owner.lastBadUrl = url;
    }
  }
}
