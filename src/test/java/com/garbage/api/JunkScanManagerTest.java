package com.garbage.api;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.garbage.pojo.ItemNode;
import com.garbage.pojo.JunkListModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The engine's section rules. JunkCleanActivity's test scans and cleans through the screen; this
 * one adds the ad and package-folder rules and may go once that test covers them.
 */
@RunWith(RobolectricTestRunner.class)
public class JunkScanManagerTest {
    private final List<String> calls = new ArrayList<String>();

    @Test
    public void sortsFilesIntoSectionsAndCleansThem() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File root = Environment.getExternalStorageDirectory();
        File big = file(root, "Movies/film.mp4", 11L * 1024 * 1024);
        File apk = file(root, "Download/old.apk", 3000);
        File ads = file(root, "Game/.ads/banner.png", 2000).getParentFile();
        File cache = file(root, "Android/data/com.example.ads/cache/img.tmp", 5000).getParentFile();
        file(root, "Android/data/com.example.ads/files/small.txt", 100);

        JunkScanManager scanner = JunkScanManager.getInstance(context);
        scanner.startScan(29, new ScanCalls());
        awaitCall("end " + scanner.getScanVersion());

        assertEquals(big.getPath(), only(scanner, 1).path);
        assertEquals(ads.getPath(), only(scanner, 2).path);
        assertEquals(apk.getPath(), only(scanner, 3).path);
        JunkListModel cached = only(scanner, 4);
        assertEquals(cache.getPath(), cached.path);
        assertEquals("com.example.ads", cached.packageName);
        assertEquals(10, cached.mJunkType);
        assertEquals(11L * 1024 * 1024 + 2000 + 3000 + 5000, scanner.getTotalJunkSize());
        assertTrue(scanner.hasValidCache());

        JunkCleanManager cleaner = JunkCleanManager.getInstance(context);
        cleaner.doJunkClean(scanner.getSectionJunkData(2).get(0), scanner.getScanVersion(), true, new CleanCalls());
        cleaner.doJunkClean(scanner.getSectionJunkData(4).get(0), scanner.getScanVersion(), true, new CleanCalls());
        awaitCall("cleaned 2");
        assertFalse(ads.exists());
        assertTrue(cache.isDirectory());
        assertEquals(0, cache.list().length);
        assertTrue(big.exists() && apk.exists());
    }

    /** The section's one entry, whose size must be the size of what it names. */
    private static JunkListModel only(JunkScanManager scanner, int sectionId) {
        List<ItemNode<JunkListModel>> items = scanner.getSectionJunkData(sectionId);
        assertEquals(1, items.size());
        assertEquals(scanner.getSectionJunkSize(sectionId), items.get(0).getContent().size);
        return items.get(0).getContent();
    }

    private static File file(File root, String path, long size) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        RandomAccessFile out = new RandomAccessFile(file, "rw");
        out.setLength(size);
        out.close();
        return file;
    }

    private void awaitCall(String call) throws InterruptedException {
        for (int i = 0; i < 500 && !calls.contains(call); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(call, calls.contains(call));
    }

    private class ScanCalls implements JunkScanManagerListener {
        public void onScanStart(int opId) {
        }

        public void onSucScanOnePath(int opId, String path) {
        }

        public void onJunkDataUpdate(int opId, int junkType) {
        }

        public void onScanSectionEnd(int opId, int junkType) {
        }

        public void onScanEnd(int opId) {
            calls.add("end " + opId);
        }

        public void onScanInterrupted(int opId) {
            calls.add("interrupted");
        }
    }

    private class CleanCalls implements JunkCleanListener {
        public void onJunkDeletePath(int opId, String path) {
        }

        public void onJunkCleanItemEnd(int opId) {
            calls.add(calls.contains("cleaned 1") ? "cleaned 2" : "cleaned 1");
        }
    }
}
