/*
 * Stand-in for tess-two's TessBaseAPI, whose native libraries are built for Android devices only.
 * It stands ahead of tess-two on the test class path and has only the members Ocr calls; the
 * recognition is done by Debian's tesseract command with the data folder, languages, page
 * segmentation mode and variables that were set.
 */
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TessBaseAPI {
    public static final class PageSegMode {
        /** Fully automatic page segmentation, as tesseract's --psm 3. */
        public static final int PSM_AUTO = 3;
    }

    private String tessdata, languages;
    private int pageSegMode = PageSegMode.PSM_AUTO;
    private final Map<String, String> variables = new LinkedHashMap<>();
    private File image;

    /** datapath is the folder holding tessdata/; false when a language's data is not there. */
    public boolean init(String datapath, String language) {
        File dir = new File(datapath, "tessdata");
        for (String lang : language.split("\\+")) {
            if (!new File(dir, lang + ".traineddata").isFile()) return false;
        }
        tessdata = dir.getPath();
        languages = language;
        return true;
    }

    public void setPageSegMode(int mode) { pageSegMode = mode; }

    public boolean setVariable(String var, String value) {
        variables.put(var, value);
        return true;
    }

    public void setImage(Bitmap bmp) {
        try {
            image = File.createTempFile("ocr", ".png");
            try (OutputStream os = new FileOutputStream(image)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The recognized text; null when tesseract fails. */
    public String getUTF8Text() {
        List<String> cmd = new ArrayList<>(List.of("tesseract", image.getPath(), "stdout",
                "--tessdata-dir", tessdata, "-l", languages, "--psm", String.valueOf(pageSegMode),
                "-c", "page_separator="));
        variables.forEach((k, v) -> { cmd.add("-c"); cmd.add(k + "=" + v); });
        try {
            Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return p.waitFor() == 0 ? text : null;
        } catch (IOException | InterruptedException e) {
            return null;
        }
    }

    public void end() {
        if (image != null) image.delete();
        image = null;
    }
}
