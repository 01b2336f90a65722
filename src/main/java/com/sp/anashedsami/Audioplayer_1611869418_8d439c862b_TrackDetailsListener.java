/*
 * Receives a track's details on the UI thread, posted by the player's handleTrackInfo, and turns
 * them into the info dialog. It closes the progress dialog and drops the cached info dialog so the
 * new text is used. It then fills the info fields, marks the request finished and shows the
 * dialog.
 */
package com.sp.anashedsami;

final class Audioplayer_1611869418_8d439c862b_TrackDetailsListener
  implements TrackDetailsListener
{
  final Audioplayer_1611869418_8d439c862b player;
  final AudioItem item;
  
  Audioplayer_1611869418_8d439c862b_TrackDetailsListener(Audioplayer_1611869418_8d439c862b player, AudioItem item) {
    this.player = player;
    this.item = item;
  }
  
  @Override
  public final void onTrackDetails(TrackDetails details)
  {
    player.removeDialog(Audioplayer_1611869418_8d439c862b.DIALOG_PROGRESS);
    Audioplayer_1611869418_8d439c862b.removeTrackInfoDialog(player);
    player.infoTitle = item.title;
    // Without details, artist, album and genre are blanked so values from an earlier track are not
    // shown.
    if (details != null)
    {
      player.infoArtist = details.artist;
      player.infoAlbum = details.album;
      player.infoGenre = details.genre;
    }
    else
    {
      player.infoArtist = "";
      player.infoAlbum = "";
      player.infoGenre = "";
    }
    // The comment tag is never taken from details, so it is blank here as well.
    player.infoComment = "";
    player.infoPath = item.path;
    Audioplayer_1611869418_8d439c862b.buildInfoText(player);
    // infoLoaded is set after all the info fields are filled and before the info dialog is shown.
    player.infoLoaded = true;
    Audioplayer_1611869418_8d439c862b.clearTrackInfoRequest(player);
    player.showDialog(Audioplayer_1611869418_8d439c862b.DIALOG_TRACK_INFO);
  }
}
