package com.galdaza.slowremix.dj;

import android.widget.Toast;

final class Audio566317$19
  implements Runnable
{
  final Audio566317 this$0;
  
  Audio566317$19(Audio566317 paramAudio566317)
  {
    this.this$0 = paramAudio566317;
  }
  
  public final void run()
  {
    // Closes dialog 3 first, then shows a long toast saying track info could not be fetched.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
