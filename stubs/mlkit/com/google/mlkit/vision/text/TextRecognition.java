// Stand-in for Google's text recognition package, whose recognizer is native code for Android devices
// and does not run on the JVM: the recognizer turns the image upright and hands it on to Debian's
// Tesseract (packages tesseract-ocr and tesseract-ocr-eng), whose reading is the Text.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class TextRecognition {
    private TextRecognition() {}

    /**
     * The options are ignored.
     */
    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return new TextRecognizer() {
            @Override
            public Task<Text> process(InputImage image) {
                try {
                    Bitmap upright = image.getBitmapInternal();
                    for (int turn = 0; turn < image.getRotationDegrees() / 90; turn++) {
                        // A quarter turn clockwise: (x, y) goes to (h - 1 - y, x).
                        int w = upright.getWidth(), h = upright.getHeight();
                        int[] in = new int[w * h], out = new int[w * h];
                        upright.getPixels(in, 0, w, 0, 0, w, h);
                        for (int y = 0; y < h; y++) {
                            for (int x = 0; x < w; x++) out[x * h + h - 1 - y] = in[y * w + x];
                        }
                        upright = Bitmap.createBitmap(out, h, w, Bitmap.Config.ARGB_8888);
                    }
                    File png = File.createTempFile("ocr", ".png");
                    try {
                        try (OutputStream out = new FileOutputStream(png)) {
                            upright.compress(Bitmap.CompressFormat.PNG, 100, out);
                        }
                        Process tesseract = new ProcessBuilder("tesseract", png.getPath(), "stdout")
                                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
                        String text = new String(tesseract.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
                        if (tesseract.waitFor() != 0) throw new IOException("tesseract failed");
                        // The task is already complete on return, where ML Kit's completes later,
                        // off the calling thread.
                        return Tasks.forResult(new Text(text));
                    } finally {
                        png.delete();
                    }
                } catch (Exception e) {
                    return Tasks.forException(e);
                }
            }

            @Override
            public void close() {}
        };
    }
}
