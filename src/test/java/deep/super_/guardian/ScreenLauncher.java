/*
 * Opens one activity under Robolectric with native graphics at a fixed 360x640 dp xhdpi size, and
 * reports what that activity shows. System properties pick the activity, its extras and the views
 * to tap. The one test method builds the intent, sets the activity up, lets the main looper run,
 * and taps each named view. It then prints the visible text of the activity, of any dialog still
 * showing, and of any activity a tap started, and draws the window to a PNG. settle() runs after
 * setup and after each tap, so posted work and animations have run before the next step reads the
 * views.
 */
package deep.super_.guardian;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts one screen of the app under Robolectric (not a test that surefire runs by default):
 *   -Dscreen=MainActivity            the activity, by simple name (package deep.super_.guardian.activity)
 *   -Dextras=key=value,...           extras: true/false, 12 (int), 12L (long) or text
 *   -Dclick=view_id,...              views to tap, by id name (on the screen or its dialog), once it has settled
 * It prints the text of the visible views, of a dialog shown over them and the screen that a tap opened, and writes
 * target/screens/<screen>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreenLauncher {

    @Test
    public void launch() throws Exception {
        // Robolectric decodes no media: each sound that a screen plays counts as a one-second clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // With no -Dscreen property, MainActivity is launched.
        String screen = System.getProperty("screen", "MainActivity");
        // A name containing a dot is used as a fully qualified class name; any other name gets the
        // activity package put in front. asSubclass throws ClassCastException when the class is
        // not an Activity.
        Class<? extends Activity> type = Class.forName(screen.contains(".") ? screen
                : "deep.super_.guardian.activity." + screen).asSubclass(Activity.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        // An empty property splits into one empty string, which has no '=' and so adds no extras.
        // Example: "n=12,t=12L,on=true,title=Hi" gives int 12, long 12, boolean true and the
        // string "Hi". Commas always separate pairs, so a value cannot contain one.
        for (String pair : System.getProperty("extras", "").split(",")) {
            if (pair.contains("=")) {
                // The key stops at the first '=', and the value keeps any later ones: "a=b=c"
                // gives key "a" and value "b=c".
                String key = pair.substring(0, pair.indexOf('='));
                String value = pair.substring(pair.indexOf('=') + 1);
                if (value.equals("true") || value.equals("false")) {
                    intent.putExtra(key, Boolean.parseBoolean(value));
                } else if (value.matches("-?\\d+")) {
                    intent.putExtra(key, Integer.parseInt(value));
                } else if (value.matches("-?\\d+L")) {
                    // The L suffix is cut off before parsing.
                    intent.putExtra(key, Long.parseLong(value.substring(0, value.length() - 1)));
                } else {
                    intent.putExtra(key, value);
                }
            }
        }
        // Frames run only as the clock moves, so that a screen animating without end still settles.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        // setup() takes the activity through create, start, post-create, resume and visible before
        // anything is read.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        Activity activity = controller.get();
        settle();
        // An absent property yields a single empty name, which the isEmpty check skips.
        for (String name : System.getProperty("click", "").split(",")) {
            if (!name.isEmpty()) {
                int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
                View view = activity.getWindow().getDecorView().findViewById(id);
                // The latest dialog is searched only when the id is not in the activity's own
                // window and that dialog is still showing. A view found in either place is tapped,
                // and the screen settles before the next name.
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (view == null && dialog != null && dialog.isShowing()) {
                    view = dialog.findViewById(id);
                }
                System.out.println("tap " + name + (view == null ? ": not found" : ""));
                if (view != null) {
                    view.performClick();
                    settle();
                }
            }
        }
        System.out.println("== " + type.getSimpleName());
        printTexts(activity.getWindow().getDecorView(), "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog " + dialog.getClass().getSimpleName());
            printTexts(dialog.getWindow().getDecorView(), "");
        }
        // A tap may start an activity through either the activity or the application context, so
        // both queues are checked, the activity's first. Only the first queued intent is reported.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (next != null) {
            // An explicit intent is shown by its target class name; an implicit one by its action
            // and data. Its extras follow in both cases.
            System.out.println("== started " + (next.getComponent() != null ? next.getComponent().getClassName()
                    : next.getAction() + " " + next.getDataString()) + " " + next.getExtras());
        }
        // The file is named after the activity's simple class name, even when the property gave a
        // full name.
        writePng(activity.getWindow().getDecorView(), new File("target/screens/" + type.getSimpleName() + ".png"));
    }

    /**
     * Ten rounds, each sleeping 100 ms of real time for background threads and moving the main
     * looper clock on by 500 ms. That comes to about 1 s real and 5 s of looper time, enough for
     * paused-choreographer frames to run.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /**
     * A view that is not VISIBLE ends the walk for its whole subtree. Empty TextViews print
     * nothing. The indent grows by one space per level of nesting, and Buttons and EditTexts print
     * too because they are TextViews.
     */
    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent + " ");
            }
        }
    }

    private static void writePng(View root, File file) throws Exception {
        file.getParentFile().mkdirs();
        // createBitmap rejects a zero width or height, so a window not yet laid out still gets a
        // 1x1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file);
    }
}
