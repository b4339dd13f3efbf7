/*
 * Checks that a screen-off broadcast, once the main activity is up, makes the app start
 * SinglePixelActivity, and that a later screen-on broadcast finishes it. The pixel activity is
 * built from the captured intent and kept in started.
 */
package com.pelsavel.ksts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** On its own: ScreenManager keeps the first application it is given for the whole process. */
public class ScreenTest extends AppTestBase {

    @Test
    public void screenOffShowsThePixelActivityUntilScreenOn() {
        startMain();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(50);
        Intent pixel = shadowOf(app).getNextStartedActivity();
        assertEquals(SinglePixelActivity.class.getName(), pixel.getComponent().getClassName());
        ActivityController<SinglePixelActivity> controller = Robolectric.buildActivity(SinglePixelActivity.class, pixel).setup();
        started.add(controller);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle(50);
        assertTrue(controller.get().isFinishing());
    }
}
