/*
 * Runs on the UI thread when reading a track's details threw. It closes the progress dialog and
 * drops the cached info dialog. It fills the info fields with the track's title and path and blank
 * tags, rebuilds the text and shows a fresh info dialog.
 */
package com.sp.anashedsami;

final class Audioplayer_1611869418_8d439c862b_DetailsErrorRunnable
  implements Runnable
{
  final Audioplayer_1611869418_8d439c862b player;
  final AudioItem item;
  
  Audioplayer_1611869418_8d439c862b_DetailsErrorRunnable(Audioplayer_1611869418_8d439c862b player, AudioItem item) {
    this.player = player;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    player.removeDialog(Audioplayer_1611869418_8d439c862b.DIALOG_PROGRESS);
    // Removed so the dialog shown below is built again with the new text.
    Audioplayer_1611869418_8d439c862b.removeTrackInfoDialog(player);
    // Same fields as the null-details path of the track-details listener, but clearTrackInfoRequest
    // runs before they are filled rather than after.
    Audioplayer_1611869418_8d439c862b.clearTrackInfoRequest(player);
    player.infoTitle = item.title;
    player.infoArtist = "";
    player.infoAlbum = "";
    player.infoGenre = "";
    player.infoComment = "";
    player.infoPath = item.path;
    Audioplayer_1611869418_8d439c862b.buildInfoText(player);
    player.infoLoaded = true;
    player.showDialog(Audioplayer_1611869418_8d439c862b.DIALOG_TRACK_INFO);
  }
}
