package deep.super_.guardian.task.scan;

import deep.super_.guardian.model.pojo.ScanResult2;

/**
 * Callbacks of ScanController. Each arrives on the UI thread.
 */
public class ScanCallbacks {

    public interface ScanListener {
        void onScanActionStart(ScanResult2 result);

        void onScanActionUpdated(ScanResult2 result);

        void onScanActionFinish(ScanResult2 result);

        void onError(ScanResult2 result);
    }
}
