/*
 * Stand-in for the junk engine's scan listener (com.garbage), outside code that no registry
 * serves: written for this project. See README.md.
 */
package com.garbage.api;

/** Scan progress, called on the UI thread; opId is the scan version that the call belongs to. */
public interface JunkScanManagerListener {
    void onScanStart(int opId);

    void onSucScanOnePath(int opId, String path);

    /** The section junkType (1 to 5) has new entries. */
    void onJunkDataUpdate(int opId, int junkType);

    void onScanSectionEnd(int opId, int junkType);

    /** The last call of every scan, also of one that was stopped. */
    void onScanEnd(int opId);

    /** A stopped scan calls this just before onScanEnd. */
    void onScanInterrupted(int opId);
}
