/*
 * Receives the outcome of a Shoutcast status lookup for one item. A result goes straight to
 * showTrackInfo with that item, while ERROR_NOT_STATUS or ERROR_READ only records the url in
 * lastFailedUrl and shows nothing.
 */
package com.mivorio.dev689882.app737204;

final class Radio206661_ShoutcastInfoListener implements ShoutcastInfoTask.OnShoutcastInfoListener {
	final Radio206661 radio;
	final AudioItem item;
	Radio206661_ShoutcastInfoListener(Radio206661 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfoReady(
			ShoutcastInfo shoutcastInfo) {
		
		radio.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(
			String url, 
			int reason) {
		
        switch (reason)
        {
        // Both reasons keep the url in lastFailedUrl. Any other reason is ignored.
        case ShoutcastInfoTask.ERROR_NOT_STATUS:
        case ShoutcastInfoTask.ERROR_READ:
        	radio.lastFailedUrl = url;
        	break;
        }
	}
}
