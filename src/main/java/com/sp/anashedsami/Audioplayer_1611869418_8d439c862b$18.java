package com.sp.anashedsami;

final class Audioplayer_1611869418_8d439c862b$18
  implements Runnable
{
  final Audioplayer_1611869418_8d439c862b this$0;
  final AudioItem val$a;
  
  Audioplayer_1611869418_8d439c862b$18(Audioplayer_1611869418_8d439c862b player, AudioItem item) {
    this$0 = player;
    val$a = item;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audioplayer_1611869418_8d439c862b.access$5300(this$0);
    // Same fields as the null-details path of the track-details listener, but access$5500 runs
    // before they are filled rather than after.
    Audioplayer_1611869418_8d439c862b.access$5500(this$0);
    this$0.infoTitle = val$a.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoGenre = "";
    this$0.infoComment = "";
    this$0.infoPath = val$a.path;
    Audioplayer_1611869418_8d439c862b.access$5100(this$0);
    this$0.infoLoaded = true;
    this$0.showDialog(2);
  }
}
