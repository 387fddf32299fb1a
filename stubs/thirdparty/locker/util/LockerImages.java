/*
 * Stand-in for the app-locker library thirdparty.locker, which no registry serves: written for
 * this project from its callers. See README.md.
 */
package thirdparty.locker.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Draws a stored 3x3 pattern (cells '1' to '9', row by row) as a picture to mail.
 */
public class LockerImages {

    /** Writes the picture as a PNG into the app's files and returns its path. */
    public static String createImageForEmail(Context context, char[] pattern, int sizePx) {
        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float cell = sizePx / 3f;
        paint.setColor(0xFF1E88E5);
        paint.setStrokeWidth(cell / 10);
        for (int i = 1; i < pattern.length; i++) {
            int from = pattern[i - 1] - '1';
            int to = pattern[i] - '1';
            canvas.drawLine(cell * (from % 3 + 0.5f), cell * (from / 3 + 0.5f),
                    cell * (to % 3 + 0.5f), cell * (to / 3 + 0.5f), paint);
        }
        for (int i = 0; i < 9; i++) {
            paint.setColor(new String(pattern).indexOf('1' + i) < 0 ? Color.LTGRAY
                    : pattern[0] == '1' + i ? 0xFF43A047 : 0xFF1E88E5);
            canvas.drawCircle(cell * (i % 3 + 0.5f), cell * (i / 3 + 0.5f), cell / 6, paint);
        }
        File file = new File(context.getFilesDir(), "locker_pattern.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            file.delete();
        }
        return file.getAbsolutePath();
    }
}
