/*
 * Stand-in for the junk engine's entry point (com.garbage), outside code that no registry serves:
 * written for this project. See README.md.
 */
package com.garbage.api;

import android.content.Context;

/** The engine as seen by one page: close() ends what that page started. */
public class JunkCleanApi {
    private final Context owner;

    private JunkCleanApi(Context owner) {
        this.owner = owner;
    }

    public static JunkCleanApi getInstance(Context context) {
        return new JunkCleanApi(context);
    }

    /**
     * Stops the scan whose listener is this page and drops the page as scan and clean listener,
     * so that no callback reaches a closed page. The results found so far stay.
     */
    public void close() {
        JunkScanManager.getInstance(owner).release(owner);
        JunkCleanManager.getInstance(owner).release(owner);
    }
}
