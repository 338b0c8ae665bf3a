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
    this.owner.removeDialog(3);
    // Closes dialog 3 and shows a long toast in its place.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
