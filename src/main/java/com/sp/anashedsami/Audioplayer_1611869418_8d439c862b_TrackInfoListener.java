/*
 * Connects a TrackInfoRequest to the player for one track. Results go to the player's
 * handleTrackInfo, and errors only record a message on the player.
 */
package com.sp.anashedsami;

final class Audioplayer_1611869418_8d439c862b_TrackInfoListener
  implements TrackInfoRequest.Listener
{
  final Audioplayer_1611869418_8d439c862b player;
  final AudioItem item;
  
  Audioplayer_1611869418_8d439c862b_TrackInfoListener(Audioplayer_1611869418_8d439c862b player, AudioItem item) {
    this.player = player;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Runs on the request's own thread, not the UI thread.
    Audioplayer_1611869418_8d439c862b.handleTrackInfo(player, item, info);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Only ERROR_OPEN and ERROR_NO_PATH store the message. Any other code leaves trackInfoError
    // unchanged.
    if ((code == TrackInfoRequest.ERROR_OPEN) || (code == TrackInfoRequest.ERROR_NO_PATH)) {
      player.trackInfoError = message;
    }
  }
}
