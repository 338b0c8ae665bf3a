package com.mivorio.dev698257.app747228;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final Audio267986 owner;

	TrackInfoErrorToast(Audio267986 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dialog 3 is closed before the long failure toast is shown.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
