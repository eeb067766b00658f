/*
 * Fills the app savings and error counter tables with fixed or random sample rows so the screens
 * that read them can be exercised without real traffic. Each method writes straight into the table
 * object it is given and returns nothing.
 */
package com.meltelio.android.onavoid.utils;

import com.meltelio.android.common.utils.DateUtils;
import com.meltelio.android.onavoid.service.vpn.ErrorStorage;
import com.meltelio.android.onavoid.service.vpn.VpnWatchdogThread;
import com.meltelio.android.onavoid.storage.database.AppSavingsTable;
import com.meltelio.android.onavoid.storage.database.ErrorCounterTable;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class InternalSettingsUtils {

    public static void addFakeSavingsForThreeMonthsManyBytes(AppSavingsTable appSavingsTable) {
        final int NUM_DAYS = 90;

        Date dateToStartWith = new Date();

        // Walks back 90 days from now, with day i dated now minus i days, and writes four
        // hard-coded package entries per day, which makes 360 rows in all.
        for (int i = 0; i < NUM_DAYS; ++i) {
            // In every row the first byte-count argument is larger than the second, and each
            // package keeps the same pair of values on every day.
            appSavingsTable.addAppSavingsEntry(
                     0L, 0, DateUtils.add(dateToStartWith, Calendar.DATE, -i), "com.facebook.katana", 400000L, 300410L);
             appSavingsTable.addAppSavingsEntry(
                     0L, 0, DateUtils.add(dateToStartWith, Calendar.DATE, -i), "com.facebook.orca", 30000L, 25022L);
             appSavingsTable.addAppSavingsEntry(
                     0L, 0, DateUtils.add(dateToStartWith, Calendar.DATE, -i), "com.whatsapp", 5000L, 2567L);
             appSavingsTable.addAppSavingsEntry(
                     0L, 0, DateUtils.add(dateToStartWith, Calendar.DATE, -i), "com.google.android.youtube", 10000L, 9456L);
        }
    }

    public static void addFakeSavingsForThreeMonthsFewBytes(AppSavingsTable appSavingsTable) {
        Date dateToStartWith = new Date();

        // Despite the method name, only two rows are added, both dated now.
        appSavingsTable.addAppSavingsEntry(0L, 0, dateToStartWith, "com.facebook.katana", 600L, 500L);
        appSavingsTable.addAppSavingsEntry(0L, 0, dateToStartWith, "com.facebook.orca", 450L, 300L);
    }

    public static void addFakeErrorsToTable(ErrorCounterTable errorCounterTable) {
        Random randomGenerator = new Random();
        Date today = new Date();
        VpnWatchdogThread.ThreadType[] threadTypes = VpnWatchdogThread.ThreadType.values();
        ErrorStorage.ErrorType[] errorTypes = ErrorStorage.ErrorType.values();

        // insert a random number of errors for each type
        for (int typeIndex = 0; typeIndex < errorTypes.length; typeIndex++) {
            // A random index into the thread types is passed as a raw int, while the error type is
            // passed through ordinal(), so each error type gets one row with an arbitrary thread
            // type.
            int randomThreadType = randomGenerator.nextInt(threadTypes.length);
            int entityCount =
                    // generate number of errors, between 1 and 99
                    1 +
                            randomGenerator.nextInt(99);
            errorCounterTable.addErrorCounterEntry(
                    // type of error
                    errorTypes[typeIndex].ordinal(),
                    // type of thread
                    randomThreadType,
                    // number of errors
                    entityCount,
                    // entry date
                    today,
                    // origin hint
                    "fakesample");
        }
    }
}
