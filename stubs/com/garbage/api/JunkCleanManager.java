/*
 * Stand-in for the junk clean engine (com.garbage), outside code that no registry serves: written
 * for this project. See README.md.
 */
package com.garbage.api;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.garbage.pojo.ItemNode;
import com.garbage.pojo.JunkListModel;
import com.garbage.pojo.JunkRunningAppInfo;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Cleans the entries that JunkScanManager found, one after another on a worker thread. */
public class JunkCleanManager {
    private static JunkCleanManager instance;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Context context;
    private volatile JunkCleanListener listener;

    public static synchronized JunkCleanManager getInstance(Context context) {
        if (instance == null) {
            instance = new JunkCleanManager();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    /**
     * Deletes the entry's file or folder (a cache folder is emptied and kept), or, for the memory
     * entry, stops each selected app. Each deleted path and then the end of the entry are
     * reported with opId, on the UI thread when callbackOnUiThread is set.
     */
    public void doJunkClean(final ItemNode<JunkListModel> item, final int opId, final boolean callbackOnUiThread,
                            JunkCleanListener listener) {
        this.listener = listener;
        final Context context = this.context;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                JunkListModel junk = item.getContent();
                try {
                    if (junk.memoryJunkList != null) {
                        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                        for (JunkRunningAppInfo app : junk.memoryJunkList) {
                            if (app.hasSelect) {
                                am.killBackgroundProcesses(app.packageName);
                            }
                        }
                    } else if (junk.path != null) {
                        delete(new File(junk.path), junk.mJunkType != JunkScanManager.TYPE_CACHE, opId, callbackOnUiThread);
                    }
                } finally {
                    report(callbackOnUiThread, opId, null);
                }
            }
        });
    }

    /** Drops the listener, if it is owner, so that no later call reaches it. */
    void release(Object owner) {
        if (listener == owner) {
            listener = null;
        }
    }

    private void delete(File file, boolean deleteSelf, int opId, boolean onUiThread) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory() && JunkScanManager.isLink(file, child)) {
                    // Only the link goes, not what it points to.
                    if (child.delete()) {
                        report(onUiThread, opId, child.getPath());
                    }
                } else {
                    delete(child, true, opId, onUiThread);
                }
            }
        }
        if (deleteSelf && file.delete()) {
            report(onUiThread, opId, file.getPath());
        }
    }

    /** Reports a deleted path, or the end of the entry when path is null. */
    private void report(boolean onUiThread, final int opId, final String path) {
        Runnable call = new Runnable() {
            @Override
            public void run() {
                JunkCleanListener l = listener;
                if (l == null) {
                    return;
                }
                if (path != null) {
                    l.onJunkDeletePath(opId, path);
                } else {
                    l.onJunkCleanItemEnd(opId);
                }
            }
        };
        if (onUiThread) {
            uiHandler.post(call);
        } else {
            call.run();
        }
    }
}
