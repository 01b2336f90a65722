package com.sp.anashedsami;

final class Audioplayer_1611869418_8d439c862b$17
  implements TrackDetailsListener
{
  final Audioplayer_1611869418_8d439c862b this$0;
  final AudioItem val$a;
  
  Audioplayer_1611869418_8d439c862b$17(Audioplayer_1611869418_8d439c862b player, AudioItem item) {
    this$0 = player;
    val$a = item;
  }
  
  @Override
  public final void onTrackDetails(TrackDetails details)
  {
    this$0.removeDialog(3);
    Audioplayer_1611869418_8d439c862b.access$5300(this$0);
    this$0.infoTitle = val$a.title;
    // Without details, artist, album and genre are blanked so values from an earlier track are not
    // shown.
    if (details != null)
    {
      this$0.infoArtist = details.artist;
      this$0.infoAlbum = details.album;
      this$0.infoGenre = details.genre;
    }
    else
    {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoGenre = "";
    }
    this$0.infoComment = "";
    this$0.infoPath = val$a.path;
    Audioplayer_1611869418_8d439c862b.access$5100(this$0);
    // infoLoaded is set after all the info fields are filled and before dialog 2 is shown.
    this$0.infoLoaded = true;
    Audioplayer_1611869418_8d439c862b.access$5500(this$0);
    this$0.showDialog(2);
  }
}
