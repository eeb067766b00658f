package com.meltelio.android.onavoid.service.vpn;

import com.meltelio.android.common.storage.SyncableRow;
import com.meltelio.android.onavoid.storage.database.ErrorCounterTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Error counters: what the VPN's threads count in ErrorStorage reaches the error counter table
 * through the collector thread, and is counted afresh afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorCollectorThreadTest {

    @Test
    public void countersReachTheErrorCounterTable() throws Exception {
        // The native half of the counters lives in the library the VPN service loads.
        Class.forName(LocalVpnService.class.getName());
        ErrorStorage.collectCounters();
        ErrorStorage.ErrorType bindFailed = ErrorStorage.ErrorType.TCP_SERVER_BIND_FAILED;
        ErrorStorage.ErrorType unknownPort = ErrorStorage.ErrorType.APP_IDENTIFIER_UNKNOWN_PORT;
        ErrorStorage.incrementCounter(bindFailed);
        ErrorStorage.incrementCounter(bindFailed);
        // The errno keeps its low 8 bits: 456 is counted as 200.
        ErrorStorage.incrementCounter(unknownPort, 456);
        ErrorStorage.addSample(unknownPort, new IllegalStateException("no such port"));

        ErrorCollectorThread collector = new ErrorCollectorThread(RuntimeEnvironment.getApplication());
        collectOnceWithoutWaiting(collector);
        collector.start();
        ErrorCounterTable table = ErrorCounterTable.create(RuntimeEnvironment.getApplication());
        ErrorCounterTable.Row bindRow = null;
        ErrorCounterTable.Row portRow = null;
        for (int i = 0; i < 100 && (bindRow == null || portRow == null); i++) {
            Thread.sleep(20);
            List<SyncableRow> rows = table.getAllUnsynchedRows();
            bindRow = find(rows, bindFailed);
            portRow = find(rows, unknownPort);
        }
        collector.terminate();
        collector.join(5000);

        assertNotNull(bindRow);
        assertEquals(0, bindRow.errno);
        assertEquals(2, bindRow.count);
        assertEquals("", bindRow.sample);
        assertNotNull(portRow);
        assertEquals(200, portRow.errno);
        assertEquals(1, portRow.count);
        assertTrue(portRow.sample.contains("no such port"));
        assertFalse(collector.isAlive());
        // Collected counters start again from zero.
        for (ErrorStorage.Error error : ErrorStorage.collectCounters()) {
            if (error.type == bindFailed || error.type == unknownPort) {
                fail("counted again: " + error.type);
            }
        }
    }

    private static ErrorCounterTable.Row find(List<SyncableRow> rows, ErrorStorage.ErrorType type) {
        for (SyncableRow row : rows) {
            if (((ErrorCounterTable.Row) row).type == type.ordinal()) {
                return (ErrorCounterTable.Row) row;
            }
        }
        return null;
    }

    /**
     * The collector gathers every 15 minutes: its first wait ends at once, as if they had passed,
     * and later waits are the thread's own.
     */
    private static void collectOnceWithoutWaiting(ErrorCollectorThread collector) throws Exception {
        Field latch = ErrorCollectorThread.class.getDeclaredField("latch");
        latch.setAccessible(true);
        latch.set(collector, new CountDownLatch(1) {
            private boolean waited;

            @Override
            public boolean await(long timeout, TimeUnit unit) throws InterruptedException {
                if (!waited) {
                    waited = true;
                    return false;
                }
                return super.await(timeout, unit);
            }
        });
    }
}
