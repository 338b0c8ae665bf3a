package com.mivorio.dev698257.app747228;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final Audio267986 owner;

	TrackInfoErrorToast(Audio267986 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// The progress dialog is closed before the long failure toast is shown.
		owner.removeDialog(Audio267986.PROGRESS_DIALOG_ID);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
