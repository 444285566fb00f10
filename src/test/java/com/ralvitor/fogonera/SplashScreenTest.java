/*
 * Checks that the splash screen, once setup has run its frames on Robolectric's clock, has waited
 * about 1.5 seconds, started MainActivity with fade-in and fade-out transitions, and is finishing.
 */
package com.ralvitor.fogonera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    @Test
    public void opensTheMainScreenAfterTheLogoWait() {
        long start = SystemClock.uptimeMillis();
        // Frames run as soon as they can, each moving the clock on.
        splashScreen splash = Robolectric.buildActivity(splashScreen.class).setup().get();
        long waited = SystemClock.uptimeMillis() - start;

        // The upper bound of 1700 ms allows for frame steps that move the clock past the 1500 ms
        // wait.
        assertTrue("waited " + waited + " ms", waited >= 1500 && waited < 1700);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(R.anim.fadein, shadowOf(splash).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.fadeout, shadowOf(splash).getPendingTransitionExitAnimationResourceId());
        assertTrue(splash.isFinishing());
    }
}
