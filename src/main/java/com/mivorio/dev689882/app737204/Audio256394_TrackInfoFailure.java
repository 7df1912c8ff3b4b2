/*
 * Ends a track info lookup that failed for an Audio256394 screen by closing the progress dialog,
 * stopping the refresh animation and showing a long toast.
 */
package com.mivorio.dev689882.app737204;

import android.widget.Toast;

	final class Audio256394_TrackInfoFailure
		implements Runnable
	{
		final Audio256394 owner;

		Audio256394_TrackInfoFailure(Audio256394 audio)
		{
			owner = audio;
		}

		@Override
		public final void run()
		{
			// Only a toast is shown; no track info dialog is opened here.
			owner.removeDialog(Audio256394.DIALOG_GETTING_TRACK_INFO);
			owner.stopRefreshAnimation();
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
