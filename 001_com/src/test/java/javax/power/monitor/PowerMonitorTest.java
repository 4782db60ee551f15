/*
 * Checks that the shared power monitor reports the simulated battery's level, remaining time and
 * external-power state, and that its listeners are given warnings when the static
 * EpocHalPowerMonitor setters change that state. Every test changes the same battery, so the
 * @After method restores level 80 on battery power before the next test starts. Warnings are read
 * through Recorder's blocking queue with a timeout, so a warning delivered after the setter has
 * returned is still seen.
 */
package javax.power.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import com.galrara.epoc.events.EventServer;

import epoc.EpocHalPowerMonitor;

/**
 * Battery state and warnings through PowerMonitor.getInstance(), on the stand-in battery.
 */
public class PowerMonitorTest
{
    /** Collects the warnings a listener is given, as "type level". */
    private static class Recorder implements PowerMonitorListener
    {
        /**
         * A thread-safe queue, because the monitor may call powerWarning on a thread other than
         * the test's. Each entry is the type's string form, a space and the level, for example
         * "BatteryLow warning 15".
         */
        final BlockingQueue<String> iWarnings = new LinkedBlockingQueue<String>();

        public void powerWarning(int aBatteryLevel, PowerWarningType aType)
        {
            iWarnings.add(aType + " " + aBatteryLevel);
        }

        /**
         * Waits up to five seconds and gives null on timeout, so a missing warning fails the
         * following assertEquals instead of hanging the test.
         */
        String next() throws InterruptedException
        {
            return iWarnings.poll(5, TimeUnit.SECONDS);
        }

        /**
         * Used where no warning is expected: null after 300 ms is the passing result, so each such
         * check costs that wait.
         */
        String none() throws InterruptedException
        {
            return iWarnings.poll(300, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * getInstance gives the same object each time, as the first test asserts, so listeners a test
     * adds stay on it until that test removes them.
     */
    private final PowerMonitor iMonitor = PowerMonitor.getInstance();

    @After
    public void restoreBattery() throws InterruptedException
    {
        // Restores the state the first test expects at its start: level 80 and no external power.
        EpocHalPowerMonitor.setExternalPower(false);
        EpocHalPowerMonitor.setLevel(80);
        // Let the warnings of these changes go out before the next test adds its listeners.
        CountDownLatch drained = new CountDownLatch(1);
        // The countdown is posted to the "power" event server after the two changes. await returns
        // once it has run or after five seconds, and its result is ignored, so a timeout does not
        // fail the test.
        epoc.EventServer.post(new EventServer("power").getHandle(), drained::countDown);
        drained.await(5, TimeUnit.SECONDS);
    }

    @Test
    public void batteryStateFollowsTheBattery()
    {
        assertSame(iMonitor, PowerMonitor.getInstance());
        assertEquals(80, iMonitor.getBatteryLevel());
        assertTrue(iMonitor.getEstimatedSecondsRemaining() > 0);
        assertFalse(iMonitor.usingExternalPowerSource());
        EpocHalPowerMonitor.setExternalPower(true);
        assertTrue(iMonitor.usingExternalPowerSource());
        // With external power on, the estimate is -1 rather than a count of seconds.
        assertEquals(-1, iMonitor.getEstimatedSecondsRemaining());
    }

    @Test
    public void listenerGetsEachWarning() throws InterruptedException
    {
        Recorder recorder = new Recorder();
        iMonitor.addPowerMonitorListener(recorder);
        EpocHalPowerMonitor.setLevel(15);
        // Dropping from 80 to 15 gives one BatteryLow warning that carries the new level.
        assertEquals("BatteryLow warning 15", recorder.next());
        EpocHalPowerMonitor.setLevel(3);
        assertEquals("BatteryCritical warning 3", recorder.next());

        Recorder late = new Recorder();
        iMonitor.addPowerMonitorListener(late);
        // A listener added while the battery is already critical is given the current warning at
        // once, with no new change.
        assertEquals("BatteryCritical warning 3", late.next());

        EpocHalPowerMonitor.setLevel(60);
        assertEquals("BatteryNormal warning 60", recorder.next());
        EpocHalPowerMonitor.setExternalPower(true);
        assertEquals("ExternalPowerSourceChange warning 60", recorder.next());
        // Both are removed so they are not left on the shared monitor for later tests.
        iMonitor.removePowerMonitorListener(recorder);
        iMonitor.removePowerMonitorListener(late);
    }

    @Test
    public void filteredListenerGetsOnlyItsType() throws InterruptedException
    {
        Recorder recorder = new Recorder();
        iMonitor.addPowerMonitorListener(recorder, PowerWarningType.ExternalPowerSourceChange);
        // This level change alone would give a low-battery warning. With the filter, only the
        // external-power change arrives, and it carries the level of 10.
        EpocHalPowerMonitor.setLevel(10);
        EpocHalPowerMonitor.setExternalPower(true);
        assertEquals("ExternalPowerSourceChange warning 10", recorder.next());
        assertNull(recorder.none());

        iMonitor.removePowerMonitorListener(recorder, PowerWarningType.ExternalPowerSourceChange);
        EpocHalPowerMonitor.setExternalPower(false);
        // Removing with the same type stops that listener, so this change reaches nothing.
        assertNull(recorder.none());
    }
}
