/*
 * Stand-in for the junk engine's junk entry (com.garbage), outside code that no registry serves:
 * written for this project. See README.md.
 */
package com.garbage.pojo;

import java.util.List;

/**
 * A file or folder found by the scan, or, in the memory section, the running apps
 * (memoryJunkList, which is null for every other entry).
 */
public class JunkListModel {
    public String appName;
    public String packageName;
    /** 10 marks a cache folder. */
    public int mJunkType;
    public long size;
    /** The file or folder that cleaning deletes. */
    public String path;
    public List<JunkRunningAppInfo> memoryJunkList;
}
