package com.mivorio.dev689882.app737204;

final class Audio256393$17 implements TrackInfoTask.OnTrackInfoListener {
  final Audio256393 outer;
  final AudioItem item;
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed first, and dialog 2 is shown only after all fields are filled.
    this.outer.removeDialog(3);
    this.outer.stopRefreshAnimation();
    this.outer.trackInfoTitle = this.item.title;
    if (trackInfo != null) {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    } else {
      // A null result blanks these fields, so values from an earlier track are not shown.
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    } 
    // Cleared on both paths. Title and description always come from the item.
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.updateTrackInfoViews();
    this.outer.showingTrackInfo = true;
    this.outer.bindPlaylistAdapter();
    this.outer.showDialog(2);
  }
  
  Audio256393$17(Audio256393 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }
}
