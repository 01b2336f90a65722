package com.sp.anashedsami;

final class Audioplayer_1611869418_8d439c862b$16
  implements TrackInfoRequest.Listener
{
  final Audioplayer_1611869418_8d439c862b this$0;
  final AudioItem val$a;
  
  Audioplayer_1611869418_8d439c862b$16(Audioplayer_1611869418_8d439c862b player, AudioItem item) {
    this$0 = player;
    val$a = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    Audioplayer_1611869418_8d439c862b.access$3300(this$0, val$a, info);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 store the message. Any other code leaves trackInfoError unchanged.
    if ((code == -3) || (code == -1)) {
      this$0.trackInfoError = message;
    }
  }
}
