/*
 * Stand-in for the app power-usage library (com.usage), which no registry serves: a small version
 * written for this project from its callers. See README.md.
 */
package com.usage.model;

import java.util.ArrayList;

/** The battery use at one moment, split among the apps. */
public class UsageStatsSnapshot {
    /** The apps, largest share first. */
    public ArrayList<AppUsageItem> appUsages = new ArrayList<AppUsageItem>();
    /** The current drawn from the battery, in mA. */
    public double totalPower;
    /** The part of the battery used since the drain was last measured from, 0 to 1. */
    public double totalDrain;
    /** When the figures were taken, in epoch ms. */
    public long lastUpdateTime;
}
