/*
 * Lets Robolectric tests drive asynchronous app work. Robolectric runs main-looper tasks only when
 * asked, so waitFor repeatedly idles the looper and sleeps briefly between checks. The other
 * helpers wrap Robolectric shadows for clicks and started activities, and build test photos with a
 * given size.
 */
package com.calriria.lifepics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.calriria.lifepics.model.sources.SourceImage;

import java.util.concurrent.Callable;

import server.LifePicsServer;
import server.SocialServer;

/**
 * Shared by the tests: the stand-in servers on the ports the app's settings name, and a wait that
 * lets the main looper and the app's worker threads run until a condition holds.
 */
public class TestSupport {

    /**
     * Ports as the app's settings name them (lp_endpoint, the social stand-ins' base URLs). Called
     * from @BeforeClass, so the servers run before the application starts its partner session.
     */
    public static LifePicsServer startServers() throws Exception {
        SocialServer.start(8766);
        return LifePicsServer.start(8765);
    }

    /**
     * Runs the main looper until the condition holds; fails after ten seconds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // This is ten seconds in nanoseconds. nanoTime is not moved by wall-clock changes.
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            // The looper is idled before each check, so a condition that becomes true after the
            // queued tasks run passes on the first round.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting");
            }
            // The short sleep gives background threads time to post their results before the next
            // idle.
            Thread.sleep(20);
        }
    }

    /**
     * The next activity the given one started, or null.
     */
    public static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A photo of the given id and full size. */
    public static SourceImage image(String id, int width, int height) {
        SourceImage image = new SourceImage();
        image.setImageId(id);
        image.setFullImageWidth(width);
        image.setFullImageHeight(height);
        return image;
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        // Idling after the click means that work the click posted to the main looper has run by
        // the time this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
