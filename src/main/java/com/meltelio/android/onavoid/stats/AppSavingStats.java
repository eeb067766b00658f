/*
 * Holds one app's byte counts before and after saving, which incrBeforeAfter can keep adding to,
 * and derives saved bytes, a ratio and a percentage from them. Both derived figures return 0 when
 * beforeBytes is 0.
 */
package com.meltelio.android.onavoid.stats;

public class AppSavingStats {
    public String packageName;
    public long beforeBytes;
    public long afterBytes;

    public AppSavingStats(String packageName, long beforeBytes, long afterBytes) {
        this.packageName = packageName;
        this.beforeBytes = beforeBytes;
        this.afterBytes = afterBytes;
    }

    public float savingRatio() {
        return beforeBytes == 0 ? 0 : (float) savedBytes() / (float) beforeBytes;
    }

    public AppSavingStats(String packageName) {
        this.packageName = packageName;
        beforeBytes = 0;
        afterBytes = 0;
    }

    public void incrBeforeAfter(long beforeBytesInc, long afterBytesInc) {
        beforeBytes += beforeBytesInc;
        afterBytes += afterBytesInc;
    }

    public long savedBytes() {
        return beforeBytes - afterBytes;
    }

    public int getPercentSaved() {
        // Rounds up. For example, 1000 before and 333 after gives 667 saved, which is 66.7
        // percent, reported as 67.
        return beforeBytes == 0 ? 0 : (int) Math.ceil((100d * (double) savedBytes()) / (double) beforeBytes);
    }
}
