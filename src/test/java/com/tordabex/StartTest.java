package com.tordabex;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void phoneStartsOnePaneScreenWithDashboard() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(OnePaneActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());

        OnePaneActivity screen = Robolectric.buildActivity(OnePaneActivity.class, next).setup().get();
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("dashboardFragment"));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletStartsTwoPaneScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(TwoPaneActivity.class.getName(), next.getComponent().getClassName());
    }
}
