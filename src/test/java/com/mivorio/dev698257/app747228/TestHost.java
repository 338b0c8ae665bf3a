/*
 * Sets up Robolectric so that screen tests see working services and media. The constructor fixes
 * media length, makes AsyncTasks run inline, creates one AudioService and one AudioCacheService,
 * and registers their binders as the answers to bindService. launch() starts a screen through its
 * manifest launcher intent and then calls settle(). settle() drains the started-service queue: it
 * sends each intent to the shared service instances or to a fresh IntentService, and records it in
 * handled. rowTitles() and row() force a fixed-size layout so that RecyclerView rows exist to be
 * read.
 */
package com.mivorio.dev698257.app747228;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Does the device's part for the screens: runs the services they bind and start, and gives the
 * media player a short track for every source.
 */
final class TestHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;
    /**
     * Holds every started-service intent that settle() delivered, in order; the bind intents that
     * settle() skips never appear here.
     */
    final List<Intent> handled = new ArrayList<Intent>();

    TestHost() {
        // Every data source reports a 3000 ms duration and a 0 ms preparation delay, so
        // MediaPlayer prepares and plays without any real file behind the source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // doInBackground runs on the calling thread when execute is called, while the result
        // callbacks still wait for the main looper, which settle() idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        ShadowApplication shadowApp = shadowOf(app);
        // A bind with an equal intent receives the binder of the audioService built above, so
        // screens talk to the same instance that run() sends start commands to.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev698257.app747228.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        // The cache service is registered the same way, but its bind intent carries no action,
        // which is also how settle() recognises it.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    /** The screen's launcher intent, as the manifest declares it. */
    static Intent launcherIntent(Class<? extends Activity> screen) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Lists every launcher activity in this package and picks the one whose class name
        // matches, so a screen without a launcher filter fails here with an AssertionError.
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.equals(screen.getName())) {
                return new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        throw new AssertionError(screen + " is no launcher");
    }

    <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        // setup() takes the activity through create, start, postCreate, resume and visible;
        // settle() then processes the services the screen started along the way.
        ActivityController<T> controller = Robolectric.buildActivity(screen, launcherIntent(screen)).setup();
        settle();
        return controller;
    }

    /** Runs every service the app started, and what they start in turn, until all is quiet. */
    void settle() {
        ShadowApplication shadowApp = shadowOf(app);
        // Skipped bind intents also use up rounds, so 50 queued intents in total is the limit
        // before the AssertionError below ends a chain that never stops starting work.
        for (int round = 0; round < 50; round++) {
            // Idling first lets posted callbacks, such as AsyncTask results, run and possibly
            // start more services before the queue is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedService();
            if (intent == null) return;
            // Robolectric lists bind intents among the started ones; binding starts nothing.
            if (intent.getComponent().getClassName().equals(AudioCacheService.class.getName()) && intent.getAction() == null
                    || "com.mivorio.dev698257.app747228.audio.action.START".equals(intent.getAction())) {
                continue;
            }
            handled.add(intent);
            run(intent);
        }
        throw new AssertionError("services never settled");
    }

    @SuppressWarnings("unchecked")
    void run(Intent intent) {
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (cls == AudioService.class) {
                // Every call uses flags 0 and startId 1, and the shared instances keep their state
                // from one intent to the next.
                audioService.onStartCommand(intent, 0, 1);
            } else if (cls == AudioCacheService.class) {
                cacheService.onStartCommand(intent, 0, 1);
            } else {
                // Any other class is built fresh for each intent; a class that is not an
                // IntentService fails this cast with a ClassCastException, which the catch below
                // turns into an AssertionError.
                IntentService service = Robolectric.buildService((Class<? extends IntentService>) cls).create().get();
                // Intents whose action ends in .CANCEL go through onStartCommand; all others skip
                // the worker thread and call onHandleIntent directly on this thread.
                if (intent.getAction() != null && intent.getAction().endsWith(".CANCEL")) {
                    service.onStartCommand(intent, 0, 1);
                } else {
                    runIntent(service, intent);
                }
            }
        } catch (Exception e) {
            // Reflection failures, and anything the service throws, fail the test with the
            // original exception as the cause.
            throw new AssertionError(e);
        }
    }

    /** What an IntentService's worker does with one intent. */
    static void runIntent(Service service, Intent intent) throws Exception {
        // onHandleIntent is protected and declared on IntentService, so it is looked up there and
        // made accessible; invoke still dispatches to the subclass override.
        java.lang.reflect.Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
    }

    /** The titles of the rows the list shows. */
    static List<String> rowTitles(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Without a measure and layout pass the RecyclerView has no children; an exact 1080 by
        // 1920 area means only the rows that fit on that screen are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    static View row(Activity screen, int position) {
        rowTitles(screen);
        // position indexes the children laid out by rowTitles, not the adapter's items.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }
}
