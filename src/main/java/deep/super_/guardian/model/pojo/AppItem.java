package deep.super_.guardian.model.pojo;

import android.graphics.drawable.Drawable;

/**
 * Plain holder for listing one app; the icon is an in-memory drawable.
 */
public class AppItem {
    public String title;
    public String packageLabel;
    public int id;
    public int versionCode;
    public long size;
    public Drawable icon;
}
