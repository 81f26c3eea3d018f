/*
 * Parses a DASH manifest from a local file, with URLs resolved against a base URL read from a
 * second file, entirely inside the constructor. A subclass receives the result through onFinished
 * while its own field initializers and constructor body have not run yet, so onFinished must not
 * rely on them.
 */
package com.google.android.exoplayer;

import com.google.android.exoplayer.dash.mpd.MediaPresentationDescription;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescriptionParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

/**
 * Reads a manifest stored by a recording, resolving its URLs against the stored base URL, and
 * hands it to {@link #onFinished} before the constructor returns. A file that cannot be read or
 * parsed fails the construction with an IllegalStateException.
 */
public abstract class OfflineManifestFetcher {

    public OfflineManifestFetcher(File manifestFile, File baseUrlFile) {
        MediaPresentationDescription manifest;
        try {
            // trim() removes surrounding whitespace such as a trailing newline, which would
            // otherwise end up in every resolved URL.
            String baseUrl = FileUtils.readFileToString(baseUrlFile, "UTF-8").trim();
            InputStream in = new FileInputStream(manifestFile);
            try {
                manifest = new MediaPresentationDescriptionParser().parse(baseUrl, in);
            } finally {
                // The stream is closed even when parsing throws.
                in.close();
            }
        } catch (IOException e) {
            // Read and parse failures become an unchecked exception, so callers need no try block.
            throw new IllegalStateException("stored manifest unreadable: " + manifestFile, e);
        }
        onFinished(manifest);
    }

    public abstract void onFinished(MediaPresentationDescription manifest);
}
