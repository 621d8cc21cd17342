/*
 * Checks that Util numbers days since the epoch from local midnight in the default time zone, in
 * both directions. The default zone is switched for the test and restored afterwards.
 */
package com.norvadex.msg.util;

import static org.junit.Assert.*;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class UtilTest
{
    @Test
    public void dayNumbersFollowLocalMidnight()
    {
        TimeZone saved = TimeZone.getDefault();
        // The zone setting is JVM-wide, so the saved zone is put back in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try
        {
            ZoneId tokyo = ZoneId.of("Asia/Tokyo");
            LocalDate day = LocalDate.of(2026, 12, 18);
            Date early = Date.from(day.atTime(0, 30).atZone(tokyo).toInstant());
            Date late = Date.from(day.atTime(23, 30).atZone(tokyo).toInstant());
            // 00:30 and 23:30 in Tokyo give the same day number, although 00:30 at UTC+9 is 15:30
            // UTC on the day before.
            assertEquals(day.toEpochDay(), Util.getUnixDay(early));
            assertEquals(day.toEpochDay(), Util.getUnixDay(late));
            assertEquals(Date.from(day.atStartOfDay(tokyo).toInstant()), Util.getDateForUnixDay(day.toEpochDay()));
            // Noon on the day before the epoch gives -1, so earlier days count down rather than
            // toward zero.
            assertEquals(-1, Util.getUnixDay(Date.from(LocalDate.of(1969, 12, 31).atTime(12, 0).atZone(tokyo).toInstant())));

            // A day starts at its own local midnight, whatever today's daylight saving: one of the
            // two days differs from today's.
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
            for (LocalDate other : new LocalDate[] { LocalDate.of(2026, 1, 15), LocalDate.of(2026, 7, 15) })
            {
                Date start = Date.from(other.atStartOfDay(ZoneId.of("Europe/Berlin")).toInstant());
                assertEquals(start, Util.getDateForUnixDay(other.toEpochDay()));
                assertEquals(start, Util.getMillisForUnixDay(other.toEpochDay()));
            }
        }
        finally
        {
            TimeZone.setDefault(saved);
        }
    }
}
