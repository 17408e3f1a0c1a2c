/*
 * The phone around the app under Robolectric, for the start and the tests: it starts the party
 * server replacement and points the app at it (PartyListActivity.serverBaseUrl), installs the music
 * library stand-in, binds MusicService as Android would, launches the manifest's launcher activity,
 * opens the activities that the app starts and runs the app's background work.
 */
package com.welnebex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.welnebex.MusicService;
import com.welnebex.PartyListActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Queue;

public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final PartyServer server = new PartyServer();
    private final Queue<Runnable> background = new ArrayDeque<>();

    public AppHost() throws IOException {
        PartyListActivity.serverBaseUrl = server.baseUrl();
        MusicLibrary.install(app);
        // The AsyncTasks' background work waits until the main thread has nothing left to do, as on
        // a phone whose network is slower than its main thread; run() does it.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // Android creates a bound service and hands its onBind binder to the connection.
        Intent bind = new Intent(app, MusicService.class);
        MusicService service = Robolectric.buildService(MusicService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), service.onBind(bind));
    }

    public void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    /** Runs the main thread's messages and the background work they start, until neither is left. */
    public void run() {
        // A phone has no such limit; after 1000 rounds of idling the main thread and running
        // background work, this throws, so work that keeps scheduling more fails the run.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Runnable next = background.poll();
            if (next == null) {
                return;
            }
            next.run();
        }
        throw new IllegalStateException("the app's background work does not end");
    }

    /** Launches the activity of the manifest's launcher intent. */
    public Activity launch() {
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Opens the activity that the app started last, as Android would. */
    public Activity follow() {
        return open(shadowOf(app).getNextStartedActivity());
    }

    /** Hands the result that a finished activity set to the activity that started it. */
    public void returnResult(Activity caller, Activity finished) {
        // Android delivers the result by itself when the finished activity ends; here the caller
        // gets it only when this is called.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        run();
    }

    public void stop() {
        server.stop();
    }

    private Activity open(Intent intent) {
        try {
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            run();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
