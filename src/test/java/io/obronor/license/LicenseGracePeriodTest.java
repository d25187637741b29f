/*
 * Tests LicenseGracePeriod.evaluate under a fixed clock in a temporary data directory, and tests
 * LicenseGraceDataCheck on a ClusterService. Each test gets a fresh TempDir. The first evaluate
 * call in a test writes the record, and later calls in the same test read that record back.
 */
package io.obronor.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.obronor.license.LicenseGracePeriod.Reason;
import io.obronor.license.LicenseGracePeriod.Status;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.opensearch.cluster.service.ClusterService;

class LicenseGracePeriodTest {

    /**
     * Every instant the tests give the clock is an offset from this one start.
     */
    private static final Instant START = Instant.parse("2026-12-01T10:00:00Z");

    @TempDir
    Path dataDirectory;

    private Status evaluate(Instant now, boolean nodeHoldsData) throws IOException {
        // Each call builds a new LicenseGracePeriod with a fixed clock, so the evaluator sees
        // exactly now. State carries from one call to the next only through the record file.
        return new LicenseGracePeriod(dataDirectory, Clock.fixed(now, ZoneOffset.UTC), nodeHoldsData).evaluate();
    }

    private static void assertStatus(Status status, boolean expired, Reason reason, long daysRemaining) {
        assertEquals(reason, status.reason());
        assertEquals(expired, status.expired());
        assertEquals(daysRemaining, status.daysRemaining());
    }

    @Test
    void periodStartsOnANewInstallAndEndsAfterFourteenDays() throws IOException {
        final Status first = evaluate(START, false);
        assertStatus(first, false, Reason.NEW_INSTALL, 14);
        assertEquals(START.plus(Duration.ofDays(14)), first.expiresAt());

        // At 3 days and 1 hour after the start, 10 days 23 hours are left. toDays gives 10, and
        // the nonzero remainder adds 1, giving 11.
        final Status later = evaluate(START.plus(Duration.ofDays(3)).plusSeconds(3600), false);
        assertStatus(later, false, Reason.WITHIN_PERIOD, 11);
        assertEquals(START, later.startedAt());

        // At exactly 14 days, now is not before the end, so the period has ended. nodeHoldsData is
        // true here, but it has no effect because the record already exists.
        assertStatus(evaluate(START.plus(Duration.ofDays(14)), true), true, Reason.PERIOD_ENDED, 0);
        // A clock one minute earlier than the recorded start makes the start lie in the future.
        assertStatus(evaluate(START.minusSeconds(60), false), true, Reason.START_IN_THE_FUTURE, 0);
    }

    @Test
    void editedOrUnreadableRecordIsRefused() throws IOException {
        evaluate(START, false);
        final Path record = dataDirectory.resolve(LicenseGracePeriod.RECORD_FILE);
        final String digest = Files.readAllLines(record).get(1);

        // The start line moves 10 days later but keeps the old digest. The digest check therefore
        // fails before the period test could grant the 5 days that would otherwise be left.
        Files.writeString(record, START.plus(Duration.ofDays(10)) + "\n" + digest + "\n");
        assertStatus(evaluate(START.plus(Duration.ofDays(15)), false), true, Reason.MARKER_NOT_AUTHENTIC, 0);
        // A record of a single line fails the two-line check.
        Files.writeString(record, "not a record");
        assertStatus(evaluate(START, false), true, Reason.MARKER_NOT_AUTHENTIC, 0);
    }

    @Test
    void nodeHoldingDataWithoutRecordIsRefused() throws IOException {
        assertStatus(evaluate(START, true), true, Reason.MARKER_MISSING_FROM_EXISTING_INSTALL, 0);
        // Refusing the node also leaves no record behind.
        assertFalse(Files.exists(dataDirectory.resolve(LicenseGracePeriod.RECORD_FILE)));
    }

    @Test
    void dataCheckStopsTheClusterOnlyAfterThePeriod() {
        final ClusterService within = new ClusterService(null);
        // LicenseGraceDataCheck reads the system clock, so the start is set relative to
        // Instant.now. At 13 days back the period still runs. At 15 days back, the first
        // applyState stops the service.
        within.addListener(new LicenseGraceDataCheck(within, Instant.now().minus(Duration.ofDays(13))));
        within.applyState(null);
        assertFalse(within.isStopped());

        final ClusterService after = new ClusterService(null);
        after.addListener(new LicenseGraceDataCheck(after, Instant.now().minus(Duration.ofDays(15))));
        after.applyState(null);
        assertTrue(after.isStopped());
    }
}
