// Stand-in for Google's text recognition package (see TextRecognition): only what MainActivity calls.
package com.google.mlkit.vision.text;

/** The text read in an image. */
public class Text {
    private final String text;

    public Text(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
