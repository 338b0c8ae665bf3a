/*
 * Runnable that ends a failed track-info fetch on its owner: it removes the GET_TRACK_INFO_DIALOG
 * and puts an error toast in its place.
 */
package com.mivorio.dev698257.app747228;

import android.widget.Toast;

final class Audio267985_TrackInfoErrorToast
  implements Runnable
{
  final Audio267985 owner;

  Audio267985_TrackInfoErrorToast(Audio267985 audio)
  {
    this.owner = audio;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(Audio267985.GET_TRACK_INFO_DIALOG);
    // Closes the fetch dialog and shows a long toast in its place.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
