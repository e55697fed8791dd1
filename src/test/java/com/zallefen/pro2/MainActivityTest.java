/*
 * Checks from the screen that the main activity shows a Start button, and that clicking it asks
 * for the MrwNotify service with player ids 67 and 9678 as the extraTID and extraPID extras.
 */
package com.zallefen.pro2;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After
    public void releaseActivity() {
        // myActivity is static, so clearing it keeps one test's value out of the next.
        MrwNotify.myActivity = null;
    }

    @Test
    public void opensOnItsButtonWhichStartsTheNotifierForThePlayer() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button button = NotifierRun.button(activity);
        assertEquals("Start", button.getText().toString());

        button.performClick();
        Intent started = NotifierRun.startedService();
        assertEquals(MrwNotify.class.getName(), started.getComponent().getClassName());
        assertEquals(67, started.getIntExtra("extraTID", 0));
        assertEquals(9678, started.getIntExtra("extraPID", 0));
    }
}
