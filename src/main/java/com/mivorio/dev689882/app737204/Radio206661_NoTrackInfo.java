/*
 * Shows the track info dialog for an item when no details could be fetched. It closes the
 * downloading dialog, stops the spinner and refreshes the list, then fills the info fields from
 * the item's title and description and blanks the others.
 */
package com.mivorio.dev689882.app737204;

final class Radio206661_NoTrackInfo implements Runnable {
	final Radio206661 radio;
	final AudioItem item;
	Radio206661_NoTrackInfo(Radio206661 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		
		radio.removeDialog(Radio206661.DIALOG_DOWNLOADING_TRACK_INFO);
        // Here the views are refreshed before the fields below are set.
        radio.stopRefreshSpinner();
        radio.refreshList();

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		// Runs after every field is set, so the views pick up the blanks rather than the previous
		// track's details.
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(Radio206661.DIALOG_TRACK_INFO);
	}
}
