package com.mivorio.dev698257.app747228;

final class TrackInfoLoadCallback implements LoadCallback {
	final Audio267986 owner;
	final AudioItem item;
	
	TrackInfoLoadCallback(Audio267986 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoadResult(LoadResult result) {
		owner.showTrackInfoLater(item, result);
	}

	@Override
	public final void onLoadError(String uri, int code) {
		// Only an HTTP or parse error keeps the uri in owner.lastBadHtml; other codes are ignored.
		switch(code) {
		case AudioLoader.ERROR_HTTP:
		case AudioLoader.ERROR_PARSE:
			owner.lastBadHtml = uri;
			break;
		default:
			break;
		}
	}

}
