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
			owner.removeDialog(3);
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
			owner.showDialog(2);
		}
	}
