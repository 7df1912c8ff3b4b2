package com.mivorio.dev689882.app737204;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The rules of the screens' helpers that the time label rests on. */
@RunWith(RobolectricTestRunner.class)
public class ScreenHelpersTest {

    @Test
    public void formatPadsSecondsAndAddsHoursFromOneHour() {
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:05", TimeFormatter.format(65_000));
        assertEquals("59:59", TimeFormatter.format(3_599_000));
        assertEquals("1:02:05", TimeFormatter.format(3_725_000));
    }

    @Test
    public void blinkTicksOnceEachIntervalUntilStopped() {
        final AtomicInteger ticks = new AtomicInteger();
        BlinkTimer timer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                ticks.incrementAndGet();
            }
        });
        timer.start();
        timer.start(); // a second Paused broadcast
        ShadowLooper.idleMainLooper(2 * BlinkTimer.INTERVAL_MS, TimeUnit.MILLISECONDS);
        assertEquals(2, ticks.get());
        timer.stop();
        ShadowLooper.idleMainLooper(2 * BlinkTimer.INTERVAL_MS, TimeUnit.MILLISECONDS);
        assertEquals(2, ticks.get());
    }
}
