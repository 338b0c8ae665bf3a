/*
 * Shows the track info dialog for one item with only its title and description. It closes the
 * progress dialog, clears the owner's track info state, resets scrolling and empties the tag
 * fields before opening the dialog.
 */
package com.mivorio.dev698257.app747228;

final class TrackInfoRefreshTask implements Runnable {
	final Audio267986 owner;
	final AudioItem item;

	TrackInfoRefreshTask(Audio267986 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio267986.PROGRESS_DIALOG_ID);
		owner.clearTrackInfoState();
		owner.resetTrackInfoScroll();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.emptyMissingTags();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio267986.TRACK_INFO_DIALOG_ID);
	}
}
