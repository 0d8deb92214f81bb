// Stand-in for Google's text recognition package (see TextRecognition): only what MainActivity calls.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

/** An image, and the clockwise rotation in degrees that makes it upright. */
public class InputImage {
    private final Bitmap bitmap;
    private final int rotationDegrees;

    private InputImage(Bitmap bitmap, int rotationDegrees) {
        this.bitmap = bitmap;
        this.rotationDegrees = rotationDegrees;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        // Any rotation passes, where ML Kit throws unless it is 0, 90, 180 or 270.
        return new InputImage(bitmap, rotationDegrees);
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }
}
