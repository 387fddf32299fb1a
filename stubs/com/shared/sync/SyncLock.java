/*
 * Stand-in for the shared lock class (com.shared.sync), which no registry serves. See README.md.
 */
package com.shared.sync;

/** Held as a monitor (synchronized (SyncLock.class)) by the singletons that share it. */
public class SyncLock {
}
