/*
 * Ends a track info lookup that found nothing for an item of an Audio256394 screen. It closes the
 * progress dialog, stops the refresh animation, rebinds the list and opens DIALOG_TRACK_INFO,
 * which shows only the item's own title and description.
 */
package com.mivorio.dev689882.app737204;

	final class Audio256394_NoTrackInfo
		implements Runnable
	{
		final Audio256394 owner;
		final AudioItem item;

		Audio256394_NoTrackInfo(Audio256394 audio, AudioItem audioItem)
		{
			owner = audio;
			item = audioItem;
		}

		@Override
		public final void run()
		{
			// With no lookup result, the item's own title and description are shown and every
			// other field is cleared.
			owner.removeDialog(Audio256394.DIALOG_GETTING_TRACK_INFO);
			owner.stopRefreshAnimation();
			owner.bindPlaylistAdapter();
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.updateTrackInfoViews();
			owner.showingTrackInfo = true;
			owner.showDialog(Audio256394.DIALOG_TRACK_INFO);
		}
	}
