/*
 * Each test runs with the JVM default zone switched to New York and restored afterwards, so output
 * that followed the device zone would show New York times and fail. The formatting tests call
 * TimeUtil's overloads for a long and for a Date. The list test pushes one FixSizeLinkedList past
 * its capacity through add, addLast and addAll.
 */
package com.alvoria.phone.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

/**
 * TimeUtil shows meeting times and player positions in Beijing time whatever the device zone, and
 * compares licence dates; FixSizeLinkedList keeps the chat history at its capacity.
 */
public class TimeAndListRulesTest {
    /**
     * Holds the zone in force before the test, so tearDown can put it back for later tests in the
     * same JVM.
     */
    private TimeZone deviceZone;

    @Before
    public void setUp() {
        deviceZone = TimeZone.getDefault();
        // A zone far from UTC+8, so a Beijing result cannot come out right by accident.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(deviceZone);
    }

    @Test
    public void formatsInBeijingTimeWhateverTheDeviceZone() {
        // Epoch 0 is midnight UTC; eight hours ahead gives 08:00.
        assertEquals("1970-01-01 08:00", TimeUtil.unixTimestamp2BeijingTime(0L, "yyyy-MM-dd HH:mm"));
        // 2024-02-29 23:30 UTC is already 1 March in Beijing.
        long leapNight = 1709249400000L;
        assertEquals("2024-03-01 07:30", TimeUtil.unixTimestamp2BeijingTime(leapNight, "yyyy-MM-dd HH:mm"));
        assertEquals("07:30", TimeUtil.unixTimestamp2BeijingTime(new Date(leapNight), "HH:mm"));
    }

    @Test
    public void playerPositionsInMillisecondsReadAsMinutesAndSeconds() {
        // A whole-hour offset leaves minutes and seconds alone. So 125000 ms is 125 s, which is 2
        // min 5 s and reads 02:05. 999 ms is under one second and truncates to 00.
        assertEquals("02:05", TimeUtil.unixTimestamp2BeijingTime(125_000, "mm:ss"));
        assertEquals("00:00", TimeUtil.unixTimestamp2BeijingTime(999, "mm:ss"));
        assertEquals("59:59", TimeUtil.unixTimestamp2BeijingTime(3_599_000, "mm:ss"));
    }

    @Test
    public void compareDateOrdersDatesAndTreatsBadInputAsNotLater() {
        assertEquals(1, TimeUtil.compareDate("2030-01-02", "2030-01-01", "yyyy-MM-dd"));
        assertEquals(-1, TimeUtil.compareDate("2029-12-31", "2030-01-01", "yyyy-MM-dd"));
        assertEquals(0, TimeUtil.compareDate("2030-01-01", "2030-01-01", "yyyy-MM-dd"));
        assertEquals(0, TimeUtil.compareDate("", "2030-01-01", "yyyy-MM-dd"));
        // Month 13 must count as bad input. A lenient parse would roll it into the next year and
        // report 1.
        assertEquals(0, TimeUtil.compareDate("2030-13-45", "2030-01-01", "yyyy-MM-dd"));
        assertEquals(0, TimeUtil.compareDate(null, "2030-01-01", "yyyy-MM-dd"));
    }

    @Test
    public void fixedSizeListDropsItsOldestBeyondCapacity() {
        FixSizeLinkedList<Integer> list = new FixSizeLinkedList<>(3);
        list.add(1);
        list.add(2);
        assertFalse(list.isFull());
        list.add(3);
        assertTrue(list.isFull());
        // With capacity 3, adding 4 drops 1, and addLast(5) drops 2, leaving 3, 4, 5. addAll(6, 7)
        // then drops 3 and 4.
        list.add(4);
        list.addLast(5);
        assertEquals(Arrays.asList(3, 4, 5), list);
        list.addAll(Arrays.asList(6, 7));
        assertEquals(Arrays.asList(5, 6, 7), list);
        assertEquals(3, list.size());
    }
}
