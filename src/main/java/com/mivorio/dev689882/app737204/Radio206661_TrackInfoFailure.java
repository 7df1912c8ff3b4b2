/*
 * Ends a failed track info download: it closes the downloading dialog and shows a long toast
 * saying the info could not be got.
 */
package com.mivorio.dev689882.app737204;

import android.widget.Toast;

final class Radio206661_TrackInfoFailure implements Runnable {
	final Radio206661 radio;
	Radio206661_TrackInfoFailure(Radio206661 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {

		radio.removeDialog(Radio206661.DIALOG_DOWNLOADING_TRACK_INFO);
		Toast.makeText(
				radio, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
