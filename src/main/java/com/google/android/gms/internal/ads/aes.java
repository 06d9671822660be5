package com.google.android.gms.internal.ads;

/** One mixing step over a shared state; the two arrays are the step's input and output buffers. */
interface aes {
    void a(byte[] first, byte[] second);
}
