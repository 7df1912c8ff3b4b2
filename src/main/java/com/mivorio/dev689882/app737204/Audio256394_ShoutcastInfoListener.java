/*
 * Carries a stream info lookup's outcome back to its Audio256394 screen. A result goes to
 * showTrackInfo together with the item asked about, and a read failure or a non-status answer
 * stores the stream url in lastFailedUrl.
 */
package com.mivorio.dev689882.app737204;

	final class Audio256394_ShoutcastInfoListener
		implements ShoutcastInfoTask.OnShoutcastInfoListener
	{
		final Audio256394 owner;
		final AudioItem item;

		Audio256394_ShoutcastInfoListener(Audio256394 audio, AudioItem audioItem)
		{
			owner = audio;
			item = audioItem;
		}

		@Override
		public final void onInfoReady(ShoutcastInfo info)
		{
			owner.showTrackInfo(item, info);
		}

		@Override
		public final void onError(String url, int reason)
		{
			// Both reasons keep the stream url in lastFailedUrl; other reasons are ignored.
			switch (reason) {
				case ShoutcastInfoTask.ERROR_NOT_STATUS:
				case ShoutcastInfoTask.ERROR_READ:
					owner.lastFailedUrl = url;
					break;
				default:
					break;
			}
		}
	}
