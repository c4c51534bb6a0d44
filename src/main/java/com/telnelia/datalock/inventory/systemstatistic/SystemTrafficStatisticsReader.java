/*
 * Reads per-interface traffic counters from the Linux /proc/self/net/dev file and turns them into
 * InterfaceStatistic objects for interfaces whose names contain one of the listed fragments.
 * readStatistic first reads every line, then parses them. Any RuntimeException from either step is
 * logged together with the lines, when they were read, and then rethrown. Read errors are reported
 * through AppAssert and converted into RuntimeExceptions, so callers only see unchecked
 * exceptions.
 */
package com.telnelia.datalock.inventory.systemstatistic;

import com.telnelia.datalock.inventory.L;
import com.telnelia.datalock.inventory.Util;
import com.telnelia.datalock.inventory.errorreport.AppAssert;
import com.telnelia.datalock.inventory.errorreport.AssertException;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SystemTrafficStatisticsReader {
    private static final String TAG = SystemTrafficStatisticsReader.class.getSimpleName();

    private static final String DEV_FILE = "/proc/self/net/dev";

    /**
     * The pattern requires the interface name, a colon and exactly sixteen numeric columns, so
     * header lines and any line with a different column count are skipped. Each thread compiles
     * its own copy on first use.
     */
    private static final ThreadLocal<Pattern> LINE_PATTERN = new ThreadLocal<Pattern>() {
        @Override
        protected Pattern initialValue() {
            return Pattern.compile("^(.*?):\\s*([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)$");
        }
    };

    private static final int BUFFER_SIZE = 500;

    /**
     * These are substring fragments, not full names: any interface containing one of them counts,
     * and loopback "lo" contains none, so it is left out.
     */
    public final List<String> INTERFACES = Arrays.asList("rmnet", "pdp", "ppp", "uwbr", "wimax", "vsnet", "ccmni", "usb", "eth", "wl");

    public List<InterfaceStatistic> readStatistic() {
        List<String> lines = null;
        try {
            lines = readLinesFromDevFile();
            return parseDevFileLines(lines);
        } catch (RuntimeException e) {
            // lines is still null if reading failed, and holds the whole file if parsing failed.
            final String devFileString = Util.listToString(lines);
            final String errorMessage = String.format(Locale.US, "Exception on reading protocols statistics. Dev file: %s.", devFileString);
            L.e(TAG, errorMessage, e);
            throw e;
        }
    }

    private List<InterfaceStatistic> parseDevFileLines(List<String> lines) {
        List<InterfaceStatistic> statistics = new ArrayList<InterfaceStatistic>();

        for (String line : lines) {
            final Matcher protocolLineMatcher = LINE_PATTERN.get().matcher(line);
            if (protocolLineMatcher.matches()) {
                final String interfaceName = protocolLineMatcher.group(1).trim();
                if (isKnownInterface(interfaceName)) {
                    // In the standard /proc/net/dev layout the first eight numbers are receive
                    // counters and the next eight are transmit counters, so group 2 is received
                    // bytes and group 10 is transmitted bytes. Long.parseLong throws on a value
                    // too large for a long, which readStatistic logs and rethrows.
                    final long received = Long.parseLong(protocolLineMatcher.group(2));
                    final long transmitted = Long.parseLong(protocolLineMatcher.group(10));
                    final InterfaceStatistic statistic = new InterfaceStatistic(interfaceName, received, transmitted);
                    statistics.add(statistic);
                }
            }
        }
        return statistics;
    }

    private boolean isKnownInterface(String interfaceName) {
        boolean isValid = false;

        // Stops at the first fragment contained in the name; the order only affects speed, since
        // the result is just true or false.
        for (String name: INTERFACES) {
            if (InterfaceNamesUtil.compare(name, interfaceName)) {
                isValid = true;
                break;
            }
        }

        return isValid;
    }

    private List<String> readLinesFromDevFile() {
        List<String> result = new ArrayList<String>();
        String line;
        BufferedReader reader = null;
        try {
            // Uses a 500-character buffer; the whole file is read into memory before any parsing
            // starts.
            reader = new BufferedReader(new FileReader(DEV_FILE), BUFFER_SIZE);
            line = reader.readLine();
            while (line != null) {
                result.add(line);
                line = reader.readLine();
            }
        } catch (final FileNotFoundException e) {
            final AssertException assertException = new AssertException("Dev file not found", e);
            AppAssert.fail(assertException);
            throw new RuntimeException(e);
        } catch (final IOException e) {
            final AssertException assertException = new AssertException("Dev file reading IO exception", e);
            AppAssert.fail(assertException);
            throw new RuntimeException(e);
        } finally {
            // Runs on success and on failure, so an opened reader is closed either way.
            Util.closeSilent(reader);
        }

        return result;
    }
}
