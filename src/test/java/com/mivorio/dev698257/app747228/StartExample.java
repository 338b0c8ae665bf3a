/*
 * Prints a short tour of both launcher screens through TestHost. For each screen it launches it,
 * lists its row titles, taps row 0, lets queued service work run, and then reports the audio
 * service state and the visible track title. It asserts nothing; the output is only for reading.
 */
package com.mivorio.dev698257.app747228;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: builds each launcher screen from the manifest, prints its rows, taps the
 * first row and prints what the screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() {
        TestHost host = new TestHost();
        for (Class<? extends Activity> screen : new Class[] { Audio267985.class, Audio267986.class }) {
            Activity activity = host.launch(screen).get();
            System.out.println(screen.getSimpleName() + " rows: " + TestHost.rowTitles(activity));
            TestHost.row(activity, 0).performClick();
            // settle runs before the state is read; otherwise the service work started by the tap
            // may not have run yet.
            host.settle();
            System.out.println(screen.getSimpleName() + " after tapping the first row: "
                    + host.audioService.getState() + ", title \""
                    + ((TextView) activity.findViewById(R.id.track_title)).getText() + "\"");
        }
    }
}
