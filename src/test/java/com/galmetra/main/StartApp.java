/*
 * Runs the app under Robolectric from SplashScreen to the activity it launches, then prints that
 * activity's class name, its title and every visible non-empty text. start builds the splash and
 * advances the main looper by 3 seconds so that the splash's launch can run. It then reads the
 * started Intent and builds the named activity with that Intent. After a further 5 seconds of wall
 * time it walks the window's view tree through print.
 */
package com.galmetra.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galmetra.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The start command's run (scripts/start), not a test: the app under Robolectric from SplashScreen
 * to the screen that opens, whose title and visible texts it prints.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Advancing the main looper by 3000 ms runs the tasks posted for that span; if the splash
        // has started nothing by then, next is null and the following line throws.
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The class name comes from the Intent's component, and the unchecked cast is the one the
        // method's annotation covers.
        Class<? extends Activity> screenClass = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(screenClass, next).setup().get();
        long end = System.currentTimeMillis() + 5000;
        // The condition turns true only once five seconds of wall-clock time have passed from
        // here.
        TestServer.await(() -> System.currentTimeMillis() > end);
        System.out.println("Screen: " + screenClass.getName());
        System.out.println("Title: " + screen.getTitle());
        print(screen.getWindow().getDecorView());
    }

    /**
     * Depth-first walk that stops at any view that is not VISIBLE, so the texts of a hidden or
     * gone parent's children are never printed, even if those children are VISIBLE themselves.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
