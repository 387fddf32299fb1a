/*
 * Stand-in for the junk engine's running-app entry (com.garbage), outside code that no registry
 * serves: written for this project. See README.md.
 */
package com.garbage.pojo;

/** A running app of the memory section; cleaning stops it when hasSelect is set. */
public class JunkRunningAppInfo {
    public String packageName;
    public long memorySize;
    public boolean hasSelect = true;
}
