/*
 * When playback metadata arrives for one item, this closes the progress dialog and clears the
 * owner's track info fields. It refills them from the item and the metadata, then shows the track
 * info dialog. Null metadata leaves artist, album and year empty, and the shoutcast field is
 * always emptied.
 */
package com.mivorio.dev698257.app747228;

final class TrackInfoPlaybackCallback implements PlaybackCallback {
	final Audio267986 owner;
	final AudioItem item;
	
	TrackInfoPlaybackCallback(Audio267986 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(MetadataInfo metadataInfo) {
		owner.removeDialog(Audio267986.PROGRESS_DIALOG_ID);
		owner.clearTrackInfoState();
		owner.trackInfoTitle = item.title;
		if (metadataInfo != null) {
			owner.trackInfoArtist = metadataInfo.artist;
			owner.trackInfoAlbum = metadataInfo.album;
			owner.trackInfoYear = metadataInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// All fields are set before emptyMissingTags and showDialog, so the dialog shows this
		// track.
		owner.emptyMissingTags();
		owner.showingTrackInfo = true;
		owner.resetTrackInfoScroll();
		owner.showDialog(Audio267986.TRACK_INFO_DIALOG_ID);
	}
}
