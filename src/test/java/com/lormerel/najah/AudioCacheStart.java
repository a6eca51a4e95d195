package com.lormerel.najah;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: plays Android's part, here through Robolectric, for AudioCacheService. It hands the
 * service each Intent named in the property intents, runs every service that the app starts,
 * delivers the broadcasts and prints them, then destroys the service as Android does when it
 * stops it. The tests use it as their host too.
 * <pre>
 * mvn -q test -Dtest=AudioCacheStart -Dintents="DOWNLOAD FROM_URI=http://127.0.0.1:8000/a.mp3 AUTOPLAY=true; SAVE_CACHE"
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheStart {

    /**
     * These fields are built when the instance is made, so it must be made under the Robolectric
     * runner, as the test classes' fields are.
     */
    final Application application = RuntimeEnvironment.getApplication();
    final ServiceController<AudioCacheService> controller =
        Robolectric.buildService(AudioCacheService.class).create();
    final AudioCacheService service = controller.get();
    private int startId;

    /**
     * Hands an Intent to AudioCacheService, then runs all that it starts.
     */
    final void send(final Intent intent) {
        // Each command gets a new start id, as Android gives.
        controller.withIntent(intent).startCommand(0, ++startId);
        runStarted();
    }

    /**
     * Runs every service that the app started, in order, until none is left.
     */
    final void runStarted() {
        idle();
        // getNextStartedService takes the Intent off the queue, so services started while this
        // loop runs are picked up in turn.
        for(Intent started; (started = shadowOf(application).getNextStartedService()) != null; ) {
            run(started);
        }
    }

    /**
     * Runs one started service: creates it, hands it the Intent, waits (bounded) until it stops
     * itself, destroys it and delivers what it broadcast.
     */
    final void run(final Intent started) {
        try {
            final ServiceController<? extends Service> startedService = Robolectric.buildService(
                Class.forName(started.getComponent().getClassName()).asSubclass(Service.class),
                started).create().startCommand(0, 1);
            // An IntentService calls stopSelf after it has handled its Intent. Waiting more than
            // ten seconds fails the test instead of hanging it.
            final long end = System.currentTimeMillis() + 10000;
            while(!shadowOf(startedService.get()).isStoppedBySelf()) {
                if(System.currentTimeMillis() > end) throw new AssertionError("Not done: " + started);
                Thread.sleep(10);
            }
            // Destroying the service only after it has stopped matches what Android does.
            startedService.destroy();
        } catch(final ClassNotFoundException | InterruptedException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    /**
     * Waits (bounded) for the AsyncTasks started so far, then delivers what the main thread holds.
     */
    final void idle() {
        final CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks in order, so the latch opens only after every task queued
        // before it has finished. The results they post then reach the main looper.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        try {
            if(!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("AsyncTask not done");
        } catch(final InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() {
        // Commands are split on ";" and words on spaces. Every word after the first must hold "=",
        // and only the first "=" splits, so a value may contain more of them.
        for(final String command : System.getProperty("intents", "START").split(";")) {
            final String[] words = command.trim().split(" +");
            final Intent intent = new Intent("com.lormerel.najah.AudioCache.action." + words[0]);
            for(int i = 1; i < words.length; i++) {
                final String[] extra = words[i].split("=", 2);
                final String name = "com.lormerel.najah.extra." + extra[0];
                // Only the exact strings "true" and "false" become booleans; every other value
                // stays a string.
                if(extra[1].equals("true") || extra[1].equals("false")) {
                    intent.putExtra(name, Boolean.parseBoolean(extra[1]));
                } else {
                    intent.putExtra(name, extra[1]);
                }
            }
            send(intent);
        }
        // Destroying the service may start more services, such as the saver, and runStarted runs
        // them.
        controller.destroy();
        runStarted();
        final List<Intent> broadcasts = shadowOf(application).getBroadcastIntents();
        for(final Intent broadcast : broadcasts) {
            final StringBuilder line = new StringBuilder(broadcast.getAction());
            // getExtras is null for a broadcast that has no extras.
            if(broadcast.getExtras() != null) {
                for(final String key : broadcast.getExtras().keySet()) {
                    line.append(' ').append(key).append('=').append(broadcast.getExtras().get(key));
                }
            }
            System.out.println(line);
        }
    }
}
