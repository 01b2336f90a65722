/*
 * Posted to the UI thread when a track info request gave null info. It closes the progress dialog
 * and shows a long toast, leaving the info fields and the request untouched.
 */
package com.sp.anashedsami;

import android.widget.Toast;

final class Audioplayer_1611869418_8d439c862b_TrackInfoErrorRunnable
  implements Runnable
{
  final Audioplayer_1611869418_8d439c862b player;
  
  Audioplayer_1611869418_8d439c862b_TrackInfoErrorRunnable(Audioplayer_1611869418_8d439c862b player) {
    this.player = player;
  }
  
  @Override
  public final void run()
  {
    player.removeDialog(Audioplayer_1611869418_8d439c862b.DIALOG_PROGRESS);
    // The progress dialog is removed first so the toast is not shown behind it.
    Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
