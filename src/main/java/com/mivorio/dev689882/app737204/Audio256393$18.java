package com.mivorio.dev689882.app737204;

final class Audio256393$18 implements Runnable {
  final Audio256393 outer;
  final AudioItem item;
  
  @Override
  public final void run() {
    // Same result as a null TrackInfo in Audio256393$17. Here bindPlaylistAdapter runs before the fields
    // are set, not after.
    this.outer.removeDialog(3);
    this.outer.stopRefreshAnimation();
    this.outer.bindPlaylistAdapter();
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.updateTrackInfoViews();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
  
  Audio256393$18(Audio256393 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }
}
