/*
 * One end-to-end test of JunkCleanActivity. It creates files of set sizes under external storage
 * and runs one normal and one system app. It then waits for the scan, unticks one APK, cleans, and
 * checks the files, the stopped package, the cached leftover size and the result screen. A second
 * scan after the clock moves three hours checks that the leftovers are not reused. The waiting
 * loops poll the button text for the "Clean" prefix, idling the main looper between 10 ms sleeps.
 */
package deep.super_.guardian.activity;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.Arrays;

import deep.antivirus.guardian.settings.JunkCache;
import deep.super_.guardian.R;
import deep.super_.guardian.util.NumberFormatUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JunkCleanActivityTest {

    /**
     * Unticking one of two APKs must leave the other picked, so the section box must not call back.
     * A running system app is neither listed nor stopped, and the leftovers are not kept past the
     * cache's two hours.
     */
    @Test
    public void scanSortsFilesAndCleansOnlyThePickedOnes() throws Exception {
        PackageInfo system = new PackageInfo();
        system.packageName = "com.android.phone";
        system.applicationInfo = new ApplicationInfo();
        system.applicationInfo.packageName = system.packageName;
        system.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(system);
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        // Two running processes: only com.example.game is expected to be listed and stopped, as
        // com.android.phone is installed as a system app.
        shadowOf(am).setProcesses(Arrays.asList(new RunningAppProcessInfo("com.example.game", 2, new String[]{"com.example.game"}),
                new RunningAppProcessInfo("com.android.phone", 3, new String[]{"com.android.phone"})));
        File root = Environment.getExternalStorageDirectory();
        // The sections are expected to split the files this way: the 11 MB film under
        // lv_junk_file, the two APKs (3000 + 4000 bytes) under lv_junk_apk, and the file under
        // Android/data/<package>/cache (5000 bytes) under lv_junk_system.
        File film = file(root, "Movies/film.mp4", 11L * 1024 * 1024);
        File keep = file(root, "Download/keep.apk", 3000);
        File copy = file(root, "Download/copy.apk", 4000);
        File cached = file(root, "Android/data/com.example.game/cache/img.tmp", 5000);

        JunkCleanActivity page = Robolectric.buildActivity(JunkCleanActivity.class).setup().get();
        TextView button = (TextView) page.findViewById(R.id.btn_lay_junk_resume);
        // Waits up to 500 rounds for the button label to turn to "Clean ...", marking the end of
        // the scan.
        for (int i = 0; i < 500 && !button.getText().toString().startsWith("Clean"); i++) {
            idle();
        }
        assertEquals(size(page, 11L * 1024 * 1024), sectionSize(page, R.id.lv_junk_file));
        assertEquals(size(page, 7000), sectionSize(page, R.id.lv_junk_apk));
        assertEquals(size(page, 5000), sectionSize(page, R.id.lv_junk_system));

        ListView apks = (ListView) page.findViewById(R.id.lv_junk_apk);
        // Tapping the section title expands it to three rows; the loop starts at row 1 and unticks
        // only the row titled keep.apk.
        apks.findViewById(R.id.lay_junk_title).performClick();
        assertEquals(3, apks.getAdapter().getCount());
        for (int i = 1; i < 3; i++) {
            View row = apks.getAdapter().getView(i, null, apks);
            if (((TextView) row.findViewById(R.id.list_view_title)).getText().equals("keep.apk")) {
                row.findViewById(R.id.tc_item_check).performClick();
            }
        }
        // 11 MB + copy.apk + the cache file = 11,534,336 + 4000 + 5000 = 11,543,336 bytes, the sum
        // the button must show after keep.apk is unticked.
        long freed = 11L * 1024 * 1024 + 4000 + 5000;
        assertEquals(String.format("Clean %s", size(page, freed)), button.getText().toString());
        ListView apps = (ListView) page.findViewById(R.id.lv_mem_file);
        apps.findViewById(R.id.lay_junk_title).performClick();
        // Two rows once expanded; com.android.phone is not among them.
        assertEquals(2, apps.getAdapter().getCount());

        button.performClick();
        Intent result = null;
        // Polls until the clean starts its result screen, up to 500 rounds.
        for (int i = 0; i < 500 && result == null; i++) {
            idle();
            result = shadowOf(page).getNextStartedActivity();
        }
        assertFalse(film.exists() || copy.exists() || cached.exists());
        // keep.apk stays, and the cache directory remains although its file is gone.
        assertTrue(keep.exists() && cached.getParentFile().isDirectory());
        // 3000 bytes, the size of keep.apk, is stored as the junk left after this clean.
        assertEquals(3000, JunkCache.getInstance().getLastPreScanJunkSize());
        // The shadow keeps the last package stopped; the game is expected there and the phone app
        // is not stopped.
        assertEquals("com.example.game", shadowOf(am).getBackgroundPackage());

        JunkCleanResultActivity shown = Robolectric.buildActivity(JunkCleanResultActivity.class, result).setup().get();
        assertEquals("Freed: " + size(page, freed), ((TextView) shown.findViewById(R.id.use_title)).getText().toString());

        file(root, "Movies/new.mp4", 20L * 1024 * 1024);
        // Three hours passes the cache's two-hour limit, so the rescan must report only the new 20
        // MB file in the file section.
        ShadowSystemClock.advanceBy(Duration.ofHours(3));
        page = Robolectric.buildActivity(JunkCleanActivity.class).setup().get();
        button = (TextView) page.findViewById(R.id.btn_lay_junk_resume);
        for (int i = 0; i < 500 && !button.getText().toString().startsWith("Clean"); i++) {
            idle();
        }
        assertEquals(size(page, 20L * 1024 * 1024), sectionSize(page, R.id.lv_junk_file));
    }

    private static String sectionSize(JunkCleanActivity page, int listId) {
        return ((TextView) page.findViewById(listId).findViewById(R.id.tv_section_size)).getText().toString();
    }

    private static String size(JunkCleanActivity page, long bytes) {
        // Formats with the same helper and "0B" fallback as the screen, so the texts compare
        // exactly.
        return NumberFormatUtils.formatFileSize(page, bytes, true, "0B");
    }

    private static File file(File root, String path, long size) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        RandomAccessFile out = new RandomAccessFile(file, "rw");
        // setLength gives the file its size without writing any content.
        out.setLength(size);
        out.close();
        return file;
    }

    private static void idle() throws InterruptedException {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
