/*
 * Handles a finished track info lookup for one item. It closes the downloading dialog and the
 * spinner, then takes the title and description from the item and the artist, album and year from
 * the result. It then refreshes the info views, marks the info as showing, refreshes the list and
 * shows the dialog.
 */
package com.mivorio.dev689882.app737204;

final class Radio206661_TrackInfoListener implements TrackInfoTask.OnTrackInfoListener {
	final Radio206661 radio;
	final AudioItem item;
	Radio206661_TrackInfoListener(Radio206661 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(
			TrackInfo trackInfo) {
		
		radio.removeDialog(Radio206661.DIALOG_DOWNLOADING_TRACK_INFO);
        radio.stopRefreshSpinner();
        
		radio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year blank.
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Always blank on this path.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		// Fields are set before updateTrackInfoViews and the refresh, so both see the new values.
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		
		radio.refreshList();
		radio.showDialog(Radio206661.DIALOG_TRACK_INFO);
	}
}
