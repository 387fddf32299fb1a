/*
 * Stand-in for the junk engine's clean listener (com.garbage), outside code that no registry
 * serves: written for this project. See README.md.
 */
package com.garbage.api;

/** Clean progress; opId is the scan version handed to JunkCleanManager.doJunkClean. */
public interface JunkCleanListener {
    void onJunkDeletePath(int opId, String path);

    void onJunkCleanItemEnd(int opId);
}
