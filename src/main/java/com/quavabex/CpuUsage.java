/*
 * Measures CPU load from the cumulative tick counters in /proc/stat by comparing each reading with
 * the one taken on the previous call. readCpuUsage counts cores under /sys/devices/system/cpu and
 * reads one aggregate line plus one line per core. It keeps the latest sample for each slot in a
 * static list, so the next call can turn the differences into busy/total ratios. calculateUsage
 * then averages the per-core ratios into a whole percentage. A slot's first reading has nothing to
 * compare with, so its ratio stays -1.
 */
package com.quavabex;

import java.io.File;
import java.io.FileFilter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.regex.Pattern;

public final class CpuUsage {
    /**
     * busyTime is user+nice+system ticks. totalTime also adds idle, iowait, irq, softirq and steal
     * (tokens 1 to 8 of a line). Both only grow, so only differences between samples mean
     * anything.
     */
    static final class CpuSample {
        long busyTime;
        long totalTime;

        CpuSample(long busyTime, long totalTime) {
            this.busyTime = busyTime;
            this.totalTime = totalTime;
        }
    }

    /**
     * Slot 0 holds the aggregate line and slot i holds core i-1. The list lasts across calls and
     * grows but never shrinks. Access goes through the synchronized readCpuUsage.
     */
    private static ArrayList<CpuSample> previousSamples = null;

    /**
     * Ratios of -1 or 0 add nothing but still count in the divisor. For example, {0.5, 0.4, -1,
     * 0.6} sums the cores to 1.0, and 100/3 gives 33.
     */
    public static int calculateUsage(final float[] ratios) {
        // With no per-core slot there is nothing to average, and the divisor below would be zero.
        if (ratios.length < 2) {
            return 0;
        }

        // Index 0 is the aggregate line; only the per-core ratios are averaged
        float totalRatios = 0;
        for (int i = 1; i < ratios.length; i++) {
            if (ratios[i] > 0) {
                totalRatios += ratios[i];
            }
        }

        return (int) ((totalRatios * 100) / (ratios.length - 1));
    }

    public static synchronized float[] readCpuUsage() {
        // One slot per core, plus slot 0 for the aggregate line.
        int slotCount = countCores() + 1;

        if (previousSamples == null) {
            previousSamples = new ArrayList<>();
        }

        // Padding with nulls keeps get(i) and set(i) in range if the core count grew since the
        // last call.
        while (previousSamples.size() < slotCount) {
            previousSamples.add(null);
        }

        ArrayList<CpuSample> currentSamples = new ArrayList<>();
        while (currentSamples.size() < slotCount) {
            currentSamples.add(null);
        }

        float[] coreRatios = new float[slotCount];

        // -1 marks a slot with no usable difference yet.
        for (int i = 0; i < slotCount; i++) {
            coreRatios[i] = -1.0f;
        }

        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");

            try {
                String line = reader.readLine();

                // Relies on /proc/stat listing the aggregate line first and then the per-core
                // lines in order. The loop stops at the first line without "cpu".
                for (int i = 0; i < slotCount; i++) {
                    if (!line.contains("cpu")) {
                        break;
                    }

                    CpuSample currentSample = parseCpuLine(i, line);

                    if (currentSample != null) {
                        CpuSample previousSample = previousSamples.get(i);

                        if (previousSample != null) {
                            long busy = currentSample.busyTime - previousSample.busyTime;
                            long total = currentSample.totalTime - previousSample.totalTime;

                            // Both differences must be positive. For example, busy going from 150
                            // to 180 and total from 1000 to 1100 gives 30/100 = 0.3. A counter
                            // that did not move leaves -1.
                            if (busy > 0 && total > 0) {
                                coreRatios[i] = (float) busy / total;
                            }
                        }

                        // Kept as the baseline for the next call's difference.
                        previousSamples.set(i, currentSample);

                        line = reader.readLine();
                    }
                }
            } finally {
                reader.close();
            }
        } catch (Exception ex) {
            // On any read or parse failure, ratios already computed are returned and the rest stay
            // -1.
            ex.printStackTrace();
        }

        return coreRatios;
    }

    /**
     * Slot 0 looks for "cpu " (the aggregate line) and slot i looks for "cpu" plus (i-1) plus a
     * space. The trailing space stops "cpu1 " from matching a "cpu10" line. Returns null when the
     * label is absent or a token fails to parse.
     */
    private static CpuSample parseCpuLine(final int cpu, final String line) {
        CpuSample sample = null;

        try {
            String cpuLabel = null;

            if (cpu > 0) {
                cpuLabel = "cpu" + String.valueOf(cpu - 1) + " ";
            } else {
                cpuLabel = "cpu ";
            }

            if (line.contains(cpuLabel)) {
                // Splitting on runs of spaces absorbs the double space after the aggregate "cpu"
                // label, so counters start at tokens[1].
                String[] tokens = line.split(" +");

                long busyTime = Long.parseLong(tokens[1]) +
                        Long.parseLong(tokens[2]) +
                        Long.parseLong(tokens[3]);
                long totalTime = Long.parseLong(tokens[1]) +
                        Long.parseLong(tokens[2]) +
                        Long.parseLong(tokens[3]) +
                        Long.parseLong(tokens[4]) +
                        Long.parseLong(tokens[5]) +
                        Long.parseLong(tokens[6]) +
                        Long.parseLong(tokens[7]) +
                        Long.parseLong(tokens[8]);

                sample = new CpuSample(busyTime, totalTime);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return sample;
    }

    /**
     * Counts the entries named "cpu" followed by digits. If listing fails, listFiles returns null,
     * the resulting exception is caught, and the count falls back to 1.
     */
    private static int countCores() {
        int c = 0;

        try {
            class CpuFilter implements FileFilter {
                @Override
                public boolean accept(File pathname) {
                    if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
                        return true;
                    }

                    return false;
                }
            }

            File dir = new File("/sys/devices/system/cpu/");
            File[] files = dir.listFiles(new CpuFilter());
            c = files.length;
        } catch (Exception ex) {
            c = 1;
        }

        return c;
    }

}
