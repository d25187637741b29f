package io.obronor.license;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;
import java.util.List;

/**
 * The 14-day evaluation period of a node that runs without a license. Its start is recorded in the
 * node's data directory together with a SHA-256 digest of it, so that an edited record is found out.
 */
public class LicenseGracePeriod {

    /** The length of the evaluation period. */
    public static final Duration PERIOD = Duration.ofDays(14);

    /** The record's file name in the data directory. */
    static final String RECORD_FILE = "license-evaluation";

    /**
     * Why the period was granted or refused.
     */
    public enum Reason {
        /**
         * Only NEW_INSTALL and WITHIN_PERIOD are granted; every other reason comes with expired =
         * true.
         */
        NEW_INSTALL,
        WITHIN_PERIOD,
        PERIOD_ENDED,
        MARKER_MISSING_FROM_EXISTING_INSTALL,
        MARKER_NOT_AUTHENTIC,
        START_IN_THE_FUTURE
    }

    /**
     * The outcome of an evaluation. The start and end are null when no authentic record exists.
     */
    public record Status(boolean expired, Reason reason, Instant startedAt, Instant expiresAt, long daysRemaining) {
    }

    private final Path dataDirectory;
    private final Clock clock;
    private final boolean nodeHoldsData;

    /**
     * @param dataDirectory Where the record is kept.
     * @param clock         The clock that gives now.
     * @param nodeHoldsData True when the node already holds index data.
     */
    public LicenseGracePeriod(Path dataDirectory, Clock clock, boolean nodeHoldsData) {
        this.dataDirectory = dataDirectory;
        this.clock = clock;
        this.nodeHoldsData = nodeHoldsData;
    }

    /**
     * Reads the record, or writes it on a brand-new node, and tells whether the period still runs.
     *
     * @throws IOException when the record cannot be read or written.
     */
    public Status evaluate() throws IOException {
        final Instant now = clock.instant();
        final Path record = dataDirectory.resolve(RECORD_FILE);

        // A missing record on a node that already holds data is refused and nothing is written. So
        // the period starts only on a node without data.
        if (Files.notExists(record)) {
            if (nodeHoldsData) {
                return refused(Reason.MARKER_MISSING_FROM_EXISTING_INSTALL, null);
            }
            // The record has two lines: the instant in ISO-8601 form, which Instant.parse reads
            // back, and the lowercase hex SHA-256 of exactly that text.
            Files.writeString(record, now + "\n" + digest(now.toString()) + "\n", StandardCharsets.UTF_8);
            return granted(Reason.NEW_INSTALL, now, now);
        }

        final List<String> lines = Files.readAllLines(record, StandardCharsets.UTF_8);
        // readAllLines drops the final newline, so a written record gives exactly two lines. Any
        // other count, or a digest not of the first line, is refused.
        if (lines.size() != 2 || !digest(lines.get(0)).equals(lines.get(1))) {
            return refused(Reason.MARKER_NOT_AUTHENTIC, null);
        }
        final Instant start;
        try {
            start = Instant.parse(lines.get(0));
        } catch (DateTimeException e) {
            return refused(Reason.MARKER_NOT_AUTHENTIC, null);
        }

        // A start later than now means the clock is behind the recorded start.
        if (start.isAfter(now)) {
            return refused(Reason.START_IN_THE_FUTURE, start);
        }
        // The end is exclusive: at exactly start + 14 days the period has ended.
        if (!now.isBefore(start.plus(PERIOD))) {
            return refused(Reason.PERIOD_ENDED, start);
        }
        return granted(Reason.WITHIN_PERIOD, start, now);
    }

    private static Status granted(final Reason reason, final Instant start, final Instant now) {
        final Instant end = start.plus(PERIOD);
        final Duration left = Duration.between(now, end);
        // A part day left counts as a whole day.
        final long days = left.toDays() + (left.minusDays(left.toDays()).isZero() ? 0 : 1);
        return new Status(false, reason, start, end, days);
    }

    private static Status refused(final Reason reason, final Instant start) {
        // A refusal always reports 0 days. The end is null only when no start is known.
        return new Status(true, reason, start, start == null ? null : start.plus(PERIOD), 0);
    }

    private static String digest(final String start) {
        try {
            // HexFormat.of() gives lowercase hex, 64 characters for SHA-256, which is the form
            // compared in evaluate.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(start.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform provides SHA-256.
            throw new IllegalStateException(e);
        }
    }
}
