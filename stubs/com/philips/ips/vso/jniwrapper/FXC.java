/*
 * Stand-in for the sleep vendor library's native algorithm (the native library is not available).
 * It takes one night per input record (layout in the README): start time, epoch length, then one
 * movement count and heart rate per epoch. Epochs with little movement count as sleep; the
 * session spans the first to the last sleeping epoch, and its metric is the encoded session that
 * FXCSleepSession reads.
 */
package com.philips.ips.vso.jniwrapper;

import com.philips.ips.vso.Example.FXCSleepSession;

import java.nio.ByteBuffer;

public class FXC {
    public static final int METRIC_INPUT = 0x101;
    public static final int METRIC_SLEEP_SESSION = 0x201;

    private byte[] input;
    private byte[] session;
    private boolean terminated;

    public FXC(String configuration) {
    }

    public byte[] getVersion() {
        return new byte[]{1, 0, 0, 's', 't', 'u', 'b'};
    }

    public int[] listRequiredMetrics() {
        return new int[]{METRIC_INPUT};
    }

    public void setMetric(byte[] data) throws FXCException {
        if (terminated) throw new FXCException(2, "FXC terminated");
        input = data;
    }

    public void process() throws FXCException {
        session = null;
        if (input == null) return;
        ByteBuffer in = ByteBuffer.wrap(input);
        if (input.length < 10 || (input.length - 10) % 2 != 0) throw new FXCException(1, "Bad input record of " + input.length + " bytes");
        long start = in.getLong();
        int epochLength = in.getShort() & 0xffff;
        int epochs = in.remaining() / 2;
        int[] movement = new int[epochs];
        int[] heartRate = new int[epochs];
        int first = -1, last = -1;
        for (int i = 0; i < epochs; i++) {
            movement[i] = in.get() & 0xff;
            heartRate[i] = in.get() & 0xff;
            if (movement[i] < FXCSleepSession.WAKE_MOVEMENT) {
                if (first < 0) first = i;
                last = i;
            }
        }
        input = null;
        if (first < 0) return;
        int count = last - first + 1;
        int hrSum = 0, hrCount = 0;
        for (int i = first; i <= last; i++) {
            if (movement[i] < FXCSleepSession.WAKE_MOVEMENT && heartRate[i] > 0) {
                hrSum += heartRate[i];
                hrCount++;
            }
        }
        int sleepingHeartRate = hrCount == 0 ? 0 : Math.round((float) hrSum / hrCount);
        ByteBuffer out = ByteBuffer.allocate(FXCSleepSession.HEADER + count * 2);
        out.putLong(start + (long) first * epochLength * 1000).putLong(start + (long) (last + 1) * epochLength * 1000)
                .putShort((short) epochLength).putShort((short) sleepingHeartRate)
                .putShort((short) (100 * hrCount / count)).putInt(count);
        for (int i = first; i <= last; i++) out.put((byte) movement[i]).put((byte) heartRate[i]);
        session = out.array();
    }

    public int[] listUpdatedMetrics() {
        return session == null ? new int[0] : new int[]{METRIC_SLEEP_SESSION};
    }

    public byte[] getMetric(int metric) throws FXCException {
        if (metric != METRIC_SLEEP_SESSION || session == null) throw new FXCException(3, "Metric not available: " + metric);
        return session;
    }

    public void terminate() {
        terminated = true;
    }
}
