/*
 * Stand-in for the sleep vendor library's session type (the library is not available): reads the
 * encoded session that FXC reports and grades each epoch from its movement and heart rate.
 */
package com.philips.ips.vso.Example;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FXCSleepSession {
    /** Movement count from which an epoch counts as awake. */
    public static final int WAKE_MOVEMENT = 5;
    public static final int HEADER = 26;

    public enum SleepStageType { WAKE, LIGHT, DEEP, REM }

    public static class EpochSleepStage {
        public final int quality;
        public final SleepStageType sleepStageType;

        EpochSleepStage(int quality, SleepStageType sleepStageType) {
            this.quality = quality;
            this.sleepStageType = sleepStageType;
        }
    }

    public final Date sessionStart;
    public final Date sessionEnd;
    public final int epochLength;
    public final int sleepingHeartRate;
    public final int sleepingHeartRateQuality;
    public final int numberOfEpochs;
    public final List<EpochSleepStage> epochSleepStages = new ArrayList<>();

    public FXCSleepSession(byte[] metric) {
        ByteBuffer in = ByteBuffer.wrap(metric);
        sessionStart = new Date(in.getLong());
        sessionEnd = new Date(in.getLong());
        epochLength = in.getShort() & 0xffff;
        sleepingHeartRate = in.getShort();
        sleepingHeartRateQuality = in.getShort();
        numberOfEpochs = in.getInt();
        for (int i = 0; i < numberOfEpochs; i++) {
            int movement = in.get() & 0xff;
            int heartRate = in.get() & 0xff;
            SleepStageType type;
            if (movement >= WAKE_MOVEMENT) type = SleepStageType.WAKE;
            else if (movement >= 2) type = SleepStageType.LIGHT;
            else if (heartRate > 0 && heartRate < sleepingHeartRate) type = SleepStageType.DEEP;
            else type = SleepStageType.REM;
            epochSleepStages.add(new EpochSleepStage(Math.max(0, 100 - movement * 10), type));
        }
    }
}
