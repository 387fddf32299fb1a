/*
 * Stand-in for the app power-usage library (com.usage), which no registry serves: a small version
 * written for this project from its callers. See README.md.
 */
package com.usage.model;

/** One app's part of the battery use. */
public class AppUsageItem {
    public String packageName;
    /** The app's share of the foreground time, 0 to 1. */
    public double percent;
    /** The app's share of the snapshot's totalPower (mA) and totalDrain. */
    public double power;
    public double drain;
}
