/*
 * Takes the tags read for one item of an Audio256394 screen and shows them. After closing the
 * progress dialog and stopping the refresh animation, it fills the screen's track info fields and
 * refreshes their views. Then it marks the info as showing, rebinds the list and opens
 * DIALOG_TRACK_INFO.
 */
package com.mivorio.dev689882.app737204;

	final class Audio256394_TrackInfoListener
		implements TrackInfoTask.OnTrackInfoListener
	{
		final Audio256394 owner;
		final AudioItem item;

		Audio256394_TrackInfoListener(Audio256394 audio, AudioItem audioItem)
		{
			owner = audio;
			item = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo)
		{
			owner.removeDialog(Audio256394.DIALOG_GETTING_TRACK_INFO);
			owner.stopRefreshAnimation();
			owner.trackInfoTitle = item.title;

			// A null trackInfo blanks artist, album and year so values from a previously shown
			// item do not remain. Title and description always come from the item.
			if (trackInfo != null) {
				owner.trackInfoArtist = trackInfo.artist;
				owner.trackInfoAlbum = trackInfo.album;
				owner.trackInfoYear = trackInfo.year;
			} else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			// The Shoutcast field is blanked on both branches, so text from an earlier stream
			// lookup does not stay on screen.
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.updateTrackInfoViews();
			owner.showingTrackInfo = true;
			owner.bindPlaylistAdapter();
			owner.showDialog(Audio256394.DIALOG_TRACK_INFO);
		}
	}
