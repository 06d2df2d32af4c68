/*
 * Runnable that reports a failed tag lookup and leaves the owner's track info fields as they were.
 */
package com.galdaza.slowremix.dj;

import android.widget.Toast;

final class Audio566317_TrackInfoFailedTask
  implements Runnable
{
  final Audio566317 owner;
  
  Audio566317_TrackInfoFailedTask(Audio566317 activity)
  {
    this.owner = activity;
  }
  
  public final void run()
  {
    // Closes the progress dialog first, then shows a long toast saying track info could not be
    // fetched.
    this.owner.removeDialog(Audio566317.GET_TRACK_INFO_DIALOG);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
