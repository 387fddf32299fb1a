package deep.super_.guardian.task.scan;

import deep.super_.guardian.model.pojo.ScanActionResult;

/**
 * Callbacks of ScanController. Each arrives on the UI thread.
 */
public class ScanCallbacks {

    public interface ScanListener {
        void onScanActionStart(ScanActionResult result);

        void onScanActionUpdated(ScanActionResult result);

        void onScanActionFinish(ScanActionResult result);

        void onError(ScanActionResult result);
    }
}
