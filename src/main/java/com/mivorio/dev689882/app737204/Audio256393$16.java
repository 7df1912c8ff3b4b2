package com.mivorio.dev689882.app737204;

final class Audio256393$16 implements ShoutcastInfoTask.OnShoutcastInfoListener {
  final Audio256393 outer;
  final AudioItem item;
  
  Audio256393$16(Audio256393 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }
  
  /**
   * Passes the chosen result and this item to the outer activity.
   */
  @Override
  public final void onInfoReady(ShoutcastInfo result) {
    this.outer.showTrackInfo(this.item, result);
  }
  
  @Override
  public final void onError(String html, int status) {
    // Only statuses -1 and -3 keep the HTML in lastBadHtml. Every other status is ignored.
    switch (status) {
      default:
        return;
      case -1:
      case -3:
        break;
    } 
    this.outer.lastBadHtml = html;
  }
}
