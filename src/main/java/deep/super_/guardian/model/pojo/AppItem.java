/*
 * Holds one running app's package, name, process id, CPU and memory figures, and icon.
 */
package deep.super_.guardian.model.pojo;

import android.graphics.drawable.Drawable;

public class AppItem {
    public String packageName;
    public String appName;
    public int pid;
    public int cpuUsage;
    public long memorySize;
    public Drawable icon;
}
