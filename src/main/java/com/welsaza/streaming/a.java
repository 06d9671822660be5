package com.welsaza.streaming;

import com.mp4parser.streaming.StreamingSample;
import com.mp4parser.streaming.StreamingTrack;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Outer class of a$1 (multi-track fragmented mp4 writer): the samples buffered for the current
 * fragment, per track; a$1 writes one track's samples as an mdat box.
 */
class a {
    final Map<StreamingTrack, List<StreamingSample>> a = new HashMap<>();
}
