/*
 * Collects static helpers with no shared state beyond a fixed permission array. They map a month
 * number to its localized name, strip lowercase accents, ask for storage permission, mask a fixed
 * drawable with a frame shape, copy streams and check for digit strings.
 */
package com.alralia.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.widget.ImageView;

import com.psapp_bodyfactory.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AppUtils {
    private static String[] storagePermissions = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };

    /**
     * Only zero-padded two-digit strings "01" to "12" match. Inputs such as "1" or "13" return "",
     * and a null month throws NullPointerException in the string switch.
     */
    public static String getMonthName(Context ctx, String month) {
        String month_name = "";
        switch(month) {
            case "01":
                month_name = ctx.getString(R.string.Enero);
                break;
            case "02":
                month_name = ctx.getString(R.string.Febrero);
                break;
            case "03":
                month_name = ctx.getString(R.string.Marzo);
                break;
            case "04":
                month_name = ctx.getString(R.string.Abril);
                break;
            case "05":
                month_name = ctx.getString(R.string.Mayo);
                break;
            case "06":
                month_name = ctx.getString(R.string.Junio);
                break;
            case "07":
                month_name = ctx.getString(R.string.Julio);
                break;
            case "08":
                month_name = ctx.getString(R.string.Agosto);
                break;
            case "09":
                month_name = ctx.getString(R.string.Septiembre);
                break;
            case "10":
                month_name = ctx.getString(R.string.Octubre);
                break;
            case "11":
                month_name = ctx.getString(R.string.Noviembre);
                break;
            case "12":
                month_name = ctx.getString(R.string.Diciembre);
                break;
        }
        return month_name;
    }

    /**
     * Replaces only lowercase acute vowels. Capitals and other marks, such as ñ or ü, pass through
     * unchanged, so "Álvaro" keeps its Á.
     */
    public static String removeAccents(String s) {
        return s.replace('á', 'a')
                .replace('é', 'e')
                .replace('í', 'i')
                .replace('ó', 'o')
                .replace('ú', 'u');
    }

    /**
     * Only write permission is checked, but both storage permissions are requested. The result
     * reaches the activity's permission callback with request code 1, and nothing happens when
     * write access is already granted.
     */
    public static void requestStoragePermissions(Activity act) {
        // Check if we have write permission
        int writePermission = android.support.v4.app.ActivityCompat.checkSelfPermission(act, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            android.support.v4.app.ActivityCompat.requestPermissions(act, storagePermissions,1);
        }
    }

    /**
     * Draws a fixed drawable, not the ImageView's current image, at the origin without scaling.
     * The mask then crops it, the result is sized to the mask bitmap, and the frame drawable is
     * set as the view's background.
     */
    public static void applyFrameMask(Context context, ImageView img) {
        Bitmap photoBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.pruebap);
        Bitmap maskBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.marco_mask);
        Bitmap resultBitmap= Bitmap.createBitmap(maskBmp.getWidth(), maskBmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // DST_IN keeps the already drawn photo pixels only where the mask is opaque, scaled by the
        // mask's alpha, so transparent mask areas cut the photo away.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(photoBmp, 0.0f, 0.0f, null);
        canvas.drawBitmap(maskBmp, 0.0f, 0.0f, paint);
        paint.setXfermode(null);
        img.setImageBitmap(resultBitmap);
        img.setScaleType(ImageView.ScaleType.FIT_XY);
        img.setBackgroundResource(R.drawable.marco);
    }

    /**
     * Neither stream is closed here; that stays with the caller, and so does a read or write
     * error, so that a cut copy is not taken for a whole one.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024]; // Adjust if you want
        int bytesRead;
        // read returns -1 only at end of stream. Each pass writes exactly the bytes just read, so
        // buffer size changes chunking but not output.
        while ((bytesRead = input.read(buffer, 0, buffer.length)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Accepts only digits and '.' (char 46), in any count or position. An empty string returns
     * true because the loop never runs, and "1.2.3" also passes. Character.isDigit accepts
     * non-ASCII digits as well.
     */
    public static boolean isNumeric(String value) {
        boolean ok = true;

        for (char c : value.toCharArray()) {
            if (!Character.isDigit(c) && c != 46) {
                ok = false;
                break;
            }
        }

        return ok;
    }
}
