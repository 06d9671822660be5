package com.welsaza.streaming;

import com.mp4parser.streaming.StreamingSample;

import java.util.ArrayList;
import java.util.List;

/**
 * Outer class of b$1 (single-track fragmented mp4 writer): the samples buffered for the current
 * fragment; b$1 writes them as an mdat box.
 */
class b {
    final List<StreamingSample> a = new ArrayList<>();
}
