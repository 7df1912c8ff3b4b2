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
		public final void onInfoReady(ShoutcastInfo container)
		{
			owner.showTrackInfo(item, container);
		}

		@Override
		public final void onError(String html, int code)
		{
			// Codes -3 and -1 keep the returned HTML in lastBadHtml; other codes are ignored.
			switch (code) {
				case -3:
				case -1:
					owner.lastBadHtml = html;
					break;
				default:
					break;
			}
		}
	}
