package com.mivorio.dev689882.app737204;

import android.widget.Toast;

final class Audio256393$19 implements Runnable {
  final Audio256393 outer;
  
  @Override
  public final void run() {
    this.outer.removeDialog(3);
    this.outer.stopRefreshAnimation();
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
  
  Audio256393$19(Audio256393 outer) {
    this.outer = outer;
  }
}
