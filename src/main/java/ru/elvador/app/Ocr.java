/*
 * Turns a photo URI into recognized text or into a compressed image string. recognize first makes
 * sure the Russian and English trained data are on disk via dataDir, then gets a processed bitmap
 * from load and passes it to Tesseract, ending the engine and recycling the bitmap whether or not
 * recognition succeeds. jpegBase64 repeats the same decode-and-orient steps, but scales to a fixed
 * longest side and encodes JPEG instead of adjusting colors. Both reopen the URI stream up to
 * three times, so the URI must be readable more than once.
 */
package ru.elvador.app;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.util.Base64;

import androidx.exifinterface.media.ExifInterface;

import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

// On-device OCR: tessdata unpack, photo loading (EXIF rotation + inSampleSize +
// grayscale/contrast), a base64 JPEG export and a raw UTF-8 recognize.
public final class Ocr {

    private Ocr() {
    }

    /**
     * Unpack-once the tessdata assets (tessdata/rus.traineddata, eng.traineddata)
     * into filesDir/ocr/tessdata and return the tessdata PARENT dir (init() wants it).
     */
    private static String dataDir(Context ctx) throws Exception {
        File base = new File(ctx.getFilesDir(), "ocr");
        File td = new File(base, "tessdata");
        if (!td.exists()) td.mkdirs();
        AssetManager am = ctx.getAssets();
        String[] langs = {"rus", "eng"};
        for (String lg : langs) {
            String file = lg + ".traineddata";
            File dst = new File(td, file);
            // compressed asset -> openFd fails; then only a missing file is re-copied
            long want;
            try {
                // openFd reports the stored asset length, which becomes the expected size of the
                // copied file.
                want = am.openFd("tessdata/" + file).getLength();
            } catch (Throwable e) {
                want = -1;
            }
            // For example, an existing 1000-byte file against a 1200-byte asset counts as stale
            // and is copied again, while a matching size is left alone.
            boolean stale = !dst.exists() || (want >= 0 && dst.length() != want);
            if (stale) {
                // The data is written to a .tmp file and then renamed, so an interrupted copy does
                // not appear under the final name.
                File tmp = new File(td, file + ".tmp");
                try (InputStream in = am.open("tessdata/" + file);
                     OutputStream out = new FileOutputStream(tmp)) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                }
                tmp.renameTo(dst);
            }
        }
        return base.getAbsolutePath();
    }

    /**
     * Decode a photo downsampled toward ~2400px, honour EXIF rotation, then
     * desaturate to grayscale and apply a strong contrast.
     */
    static Bitmap load(Context ctx, Uri uri) throws Exception {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // The bounds-only pass reads the dimensions without allocating pixels, and it consumes the
        // stream, so the decode below opens a new one.
        o.inJustDecodeBounds = true;
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, o);
        }
        int sample = 1, target = 2400;
        int srcMax = Math.max(o.outWidth, o.outHeight);
        while (srcMax / (sample * 2) >= target) sample *= 2;
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = sample;
        Bitmap bm;
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            bm = BitmapFactory.decodeStream(in, null, o2);
        }
        if (bm == null) throw new Exception("decode");

        int rot = 0;
        // Any EXIF read failure leaves rot at 0, and only the three plain rotations are mapped, so
        // other orientation values leave the image unrotated.
        try (InputStream ei = ctx.getContentResolver().openInputStream(uri)) {
            int ori = new ExifInterface(ei).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            if (ori == ExifInterface.ORIENTATION_ROTATE_90) rot = 90;
            else if (ori == ExifInterface.ORIENTATION_ROTATE_180) rot = 180;
            else if (ori == ExifInterface.ORIENTATION_ROTATE_270) rot = 270;
        } catch (Throwable ignore) {
        }
        if (rot != 0) {
            Matrix m = new Matrix();
            m.postRotate(rot);
            Bitmap r = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
            // createBitmap may return the same instance, so the source is recycled only when a new
            // bitmap was made.
            if (r != bm) bm.recycle();
            bm = r;
        }

        // grayscale + contrast around mid-gray
        Bitmap out = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0f);
        // t is 127.5 × (1 − k), which keeps mid-gray fixed: 200 maps to 225.375 and 50 maps to
        // 22.875, with results clamped to 0..255.
        float k = 1.35f, t = -44.625f;
        // postConcat applies the contrast after desaturation, so it stretches the gray value.
        cm.postConcat(new ColorMatrix(new float[]{
                k, 0, 0, 0, t,
                0, k, 0, 0, t,
                0, 0, k, 0, t,
                0, 0, 0, 1, 0}));
        Paint p = new Paint();
        p.setColorFilter(new ColorMatrixColorFilter(cm));
        new Canvas(out).drawBitmap(bm, 0, 0, p);
        // The caller owns the returned bitmap and must recycle it.
        bm.recycle();
        return out;
    }

    /** Decode+orient+downscale to maxSide and return a base64 JPEG. */
    static String jpegBase64(Context ctx, Uri uri, int maxSide, int quality) throws Exception {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, o);
        }
        int sample = 1;
        int srcMax = Math.max(o.outWidth, o.outHeight);
        while (srcMax / (sample * 2) >= maxSide) sample *= 2;
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = sample;
        Bitmap bm;
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            bm = BitmapFactory.decodeStream(in, null, o2);
        }
        if (bm == null) throw new Exception("decode");
        int rot = 0;
        try (InputStream ei = ctx.getContentResolver().openInputStream(uri)) {
            int ori = new ExifInterface(ei).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            if (ori == ExifInterface.ORIENTATION_ROTATE_90) rot = 90;
            else if (ori == ExifInterface.ORIENTATION_ROTATE_180) rot = 180;
            else if (ori == ExifInterface.ORIENTATION_ROTATE_270) rot = 270;
        } catch (Throwable ignore) {
        }
        // Clamping to 1 means the image is never enlarged. In the example above, scale = 1024 /
        // 2000 = 0.512.
        float scale = Math.min(1f, (float) maxSide / Math.max(bm.getWidth(), bm.getHeight()));
        Matrix m = new Matrix();
        if (scale < 1f) m.postScale(scale, scale);
        if (rot != 0) m.postRotate(rot);
        // Scale and rotation share one matrix, so at most one extra bitmap is created.
        if (scale < 1f || rot != 0) {
            Bitmap r = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
            if (r != bm) bm.recycle();
            bm = r;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, quality, bos);
        bm.recycle();
        // NO_WRAP returns the base64 as a single line with no line breaks.
        return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Run OCR and return the raw UTF-8 text. PSM AUTO (3) keeps the natural line breaks.
     */
    static String recognize(Context ctx, Uri uri) throws Exception {
        // The data and the bitmap are prepared before the engine exists, so a failure in either
        // leaves nothing for the finally block to release.
        String dataDir = dataDir(ctx);
        Bitmap bm = load(ctx, uri);
        TessBaseAPI api = new TessBaseAPI();
        try {
            // "rus+eng" loads both files unpacked by dataDir. A false init raises an exception,
            // but the finally block still runs.
            if (!api.init(dataDir, "rus+eng")) throw new Exception("init");
            api.setPageSegMode(TessBaseAPI.PageSegMode.PSM_AUTO);
            api.setVariable("preserve_interword_spaces", "1");
            api.setImage(bm);
            String txt = api.getUTF8Text();
            // A null result is returned as an empty string.
            return txt != null ? txt : "";
        } finally {
            api.end();
            bm.recycle();
        }
    }
}
