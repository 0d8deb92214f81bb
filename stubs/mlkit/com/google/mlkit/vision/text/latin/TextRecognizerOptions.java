// Stand-in for Google's text recognition package (see TextRecognition): only what MainActivity calls.
package com.google.mlkit.vision.text.latin;

/** Options of the Latin script recognizer. */
public class TextRecognizerOptions {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

    private TextRecognizerOptions() {}
}
