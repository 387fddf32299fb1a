package deep.super_.guardian.activity;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;

import deep.antivirus.guardian.settings.JunkCache;
import deep.super_.guardian.R;
import deep.super_.guardian.util.NumberFormatUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JunkCleanActivityTest {

    /** Unticking one of two APKs must leave the other picked, so the section box must not call back. */
    @Test
    public void scanSortsFilesAndCleansOnlyThePickedOnes() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        File film = file(root, "Movies/film.mp4", 11L * 1024 * 1024);
        File keep = file(root, "Download/keep.apk", 3000);
        File copy = file(root, "Download/copy.apk", 4000);
        File cached = file(root, "Android/data/com.example.game/cache/img.tmp", 5000);

        JunkCleanActivity page = Robolectric.buildActivity(JunkCleanActivity.class).setup().get();
        TextView button = (TextView) page.findViewById(R.id.btn_lay_junk_resume);
        for (int i = 0; i < 500 && !button.getText().toString().startsWith("Clean"); i++) {
            idle();
        }
        assertEquals(size(page, 11L * 1024 * 1024), sectionSize(page, R.id.lv_junk_file));
        assertEquals(size(page, 7000), sectionSize(page, R.id.lv_junk_apk));
        assertEquals(size(page, 5000), sectionSize(page, R.id.lv_junk_system));

        ListView apks = (ListView) page.findViewById(R.id.lv_junk_apk);
        apks.findViewById(R.id.lay_junk_title).performClick();
        assertEquals(3, apks.getAdapter().getCount());
        for (int i = 1; i < 3; i++) {
            View row = apks.getAdapter().getView(i, null, apks);
            if (((TextView) row.findViewById(R.id.list_view_title)).getText().equals("keep.apk")) {
                row.findViewById(R.id.tc_item_check).performClick();
            }
        }
        long freed = 11L * 1024 * 1024 + 4000 + 5000;
        assertEquals(String.format("Clean %s", size(page, freed)), button.getText().toString());

        button.performClick();
        Intent result = null;
        for (int i = 0; i < 500 && result == null; i++) {
            idle();
            result = shadowOf(page).getNextStartedActivity();
        }
        assertFalse(film.exists() || copy.exists() || cached.exists());
        assertTrue(keep.exists() && cached.getParentFile().isDirectory());
        assertEquals(3000, JunkCache.getInstance().getLastPreScanJunkSize());

        JunkCleanResultActivity shown = Robolectric.buildActivity(JunkCleanResultActivity.class, result).setup().get();
        assertEquals("Freed: " + size(page, freed), ((TextView) shown.findViewById(R.id.use_title)).getText().toString());
    }

    private static String sectionSize(JunkCleanActivity page, int listId) {
        return ((TextView) page.findViewById(listId).findViewById(R.id.tv_section_size)).getText().toString();
    }

    private static String size(JunkCleanActivity page, long bytes) {
        return NumberFormatUtils.formatFileSize(page, bytes, true, "0B");
    }

    private static File file(File root, String path, long size) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        RandomAccessFile out = new RandomAccessFile(file, "rw");
        out.setLength(size);
        out.close();
        return file;
    }

    private static void idle() throws InterruptedException {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
