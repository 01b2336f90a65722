package com.sp.anashedsami;

import android.widget.Toast;

final class Audioplayer_1611869418_8d439c862b$19
  implements Runnable
{
  final Audioplayer_1611869418_8d439c862b this$0;
  
  Audioplayer_1611869418_8d439c862b$19(Audioplayer_1611869418_8d439c862b player) {
    this$0 = player;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so the toast is not shown behind it.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
