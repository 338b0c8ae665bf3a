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
	public final void onLoadError(String errorMessage, int metadata) {
		// Only codes -3 and -1 keep the message in owner.lastBadHtml; every other code is ignored.
		switch(metadata) {
		case -3:
		case -1:
			owner.lastBadHtml = errorMessage;
			break;
		default:
			break;
		}
	}

}
