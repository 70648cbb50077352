package com.renvivel.creekgnssalgorithm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CreekGnssAlgorithmTest {
    private static GnssResult feed(CreekGnssAlgorithm gnss, int second, int latitude, int longitude) {
        return gnss.process(new GnssLocation(second, 1, latitude, longitude, 0, 0, 1.2f, 0f, 0f, 0f), 0);
    }

    @Test
    public void movingTrackGrowsDistanceAndStillTrackStaysAtZero() {
        CreekGnssAlgorithm moving = new CreekGnssAlgorithm();
        moving.init(5f);
        long last = -1;
        for (int i = 0; i < 5; i++) {
            GnssResult r = feed(moving, i * 10, 31_000_000 + i * 300, 121_000_000);
            assertTrue(r.distanceCm > last || i == 0);
            last = r.distanceCm;
        }
        assertTrue("about 133 m", Math.abs(last - 13_343) < 100);
        assertEquals(24, feed(moving, 50, 31_001_800, 121_000_000).speedKmh);

        CreekGnssAlgorithm still = new CreekGnssAlgorithm();
        still.init(5f);
        GnssResult r = null;
        for (int i = 0; i < 5; i++) r = feed(still, i * 10, 31_000_000 + (i % 2) * 10, 121_000_000);
        assertEquals(0, r.distanceCm);
        assertEquals(0, r.speedKmh);
        assertEquals(0, r.saveFlag);
    }
}
