/*
 * Holds whether one bitmap restore succeeded and how many milliseconds it took; BitmapRestoreTask
 * fills it on success and on final failure.
 */
package org.allenex.bitmap;

/**
 * 单个检索项（检索项数量可能很多）的bitmap数据恢复结果
 */
public class BitmapRestoreResult {
    private boolean success;

    private long restoreTimeCost;
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public long getRestoreTimeCost() {
        return restoreTimeCost;
    }

    public void setRestoreTimeCost(long restoreTimeCost) {
        this.restoreTimeCost = restoreTimeCost;
    }


}
