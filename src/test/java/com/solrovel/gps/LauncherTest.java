/*
 * Checks that MainActivity, started with no saved login (this test has no StandIn rule, so no
 * server and no session), starts LoginActivity and finishes itself.
 */
package com.solrovel.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.solrovel.gps.activities.LoginActivity;
import com.solrovel.gps.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherWithoutSessionOpensLoginAndFinishes() {
        // setup() runs create through resume and visible, so the redirect has already happened
        // when the shadow is read.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
    }
}
