package com.google.android.exoplayer2.extractor;

/** Stand-in for ExoPlayer's container parsers (ExoPlayer is not served here): MediaPlayer parses the container itself. */
public class DefaultExtractorsFactory {
}
