package com.lanrazo.fallout2ce;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void startOpensImport() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(ImportActivity.class.getName(), next.getComponent().getClassName());
        ImportActivity imp = Robolectric.buildActivity(ImportActivity.class, next).setup().get();
        System.out.println("SUPPORTED_ABIS " + java.util.Arrays.toString(android.os.Build.SUPPORTED_ABIS));
    }
}
