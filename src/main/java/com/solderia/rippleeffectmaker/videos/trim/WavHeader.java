/*
 * Builds the header bytes of a 16-bit PCM WAV file from a sample rate, a channel count and a count
 * of sample frames. The constructor fills the array at once through writeHeader, and buildHeader
 * returns that same array from a throwaway instance. Every multi-byte field is written
 * little-endian with shifts and masks.
 */
package com.solderia.rippleeffectmaker.videos.trim;

public class WavHeader {

    private byte header[];
    private int sampleRate;
    private int channels;
    private int sampleCount;
    private int blockAlign;

    public WavHeader(int sampleRate, int channels, int sampleCount) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.sampleCount = sampleCount;
        // Two bytes per channel, because the header declares 16 bits per sample. Stereo therefore
        // gives a block align of 4.
        this.blockAlign = this.channels * 2;
        this.header = null;
        writeHeader();
    }

    public static byte[] buildHeader(int sampleRate, int channels, int sampleCount) {
        WavHeader header = new WavHeader(sampleRate, channels, sampleCount);
        // The array is returned directly, without copying.
        return header.header;
    }

    @Override
    public String toString() {
        // Lays out the bytes with a space before every fourth one and a line break before every
        // 32nd one. A missing header gives an empty string.
        if (header == null)
            return "";
        String retVal = "";
        int i = 0;
        for (byte cur : header) {
            boolean newLine = i > 0 && i % 32 == 0;
            boolean space = i > 0 && i % 4 == 0 && !newLine;
            if (newLine)
                retVal += "\n";
            if (space)
                retVal += " ";
            retVal += String.format("", cur);
            i++;
        }
        return retVal;
    }

    private void writeHeader() {
        long i = 0; // little endian value
        byte buf[] = new byte[46];
        byte temp[] = null;

        temp = new byte[]{'R', 'I', 'F', 'F'};
        System.arraycopy(temp, 0, buf, 0, 4);

        /* Write file size (32-bit little endian) */
        int fileSize = (36 + sampleCount * blockAlign);
        buf[4] = (byte) (fileSize & 0xff);
        buf[5] = (byte) ((fileSize >> 8) & 0xff);
        buf[6] = (byte) ((fileSize >> 16) & 0xff);
        buf[7] = (byte) ((fileSize >> 24) & 0xff);

        temp = new byte[]{'W', 'A', 'V', 'E'};
        System.arraycopy(temp, 0, buf, 8, 4);

        temp = new byte[]{'f', 'm', 't', ' '};
        System.arraycopy(temp, 0, buf, 12, 4);

        // The fmt chunk is 16 bytes long, and the format code that follows is 1, meaning
        // uncompressed PCM.
        temp = new byte[]{16, 0, 0, 0};
        System.arraycopy(temp, 0, buf, 16, 4);

        temp = new byte[]{1, 0};
        System.arraycopy(temp, 0, buf, 20, 2);

        /* Write number of channels */
        i = channels;
        buf[22] = (byte) (i & 0xff);
        buf[23] = (byte) ((i >> 8) & 0xff);

        /* Write sample rate as 32-bit little endian */
        i = sampleRate;
        buf[24] = (byte) (i & 0xff);
        buf[25] = (byte) ((i >> 8) & 0xff);
        buf[26] = (byte) ((i >> 16) & 0xff);
        buf[27] = (byte) ((i >> 24) & 0xff);

        /* Write byte rate (bytes per second) as 32-bit little endian */
        i = sampleRate * blockAlign;
        buf[28] = (byte) (i & 0xff);
        buf[29] = (byte) ((i >> 8) & 0xff);
        buf[30] = (byte) ((i >> 16) & 0xff);
        buf[31] = (byte) ((i >> 24) & 0xff);

        /* Write block align */
        i = blockAlign;
        buf[32] = (byte) (i & 0xff);
        buf[33] = (byte) ((i >> 8) & 0xff);

        // Bits per sample, which is 16, matching blockAlign.
        temp = new byte[]{16, 0};
        System.arraycopy(temp, 0, buf, 34, 2);

        temp = new byte[]{'d', 'a', 't', 'a'};
        System.arraycopy(temp, 0, buf, 36, 4);

        /* Write data length */
        int dataLength = sampleCount * blockAlign;
        buf[40] = (byte) (dataLength & 0xff);
        buf[41] = (byte) ((dataLength >> 8) & 0xff);
        buf[42] = (byte) ((dataLength >> 16) & 0xff);
        buf[43] = (byte) ((dataLength >> 24) & 0xff);

        header = buf;
    }
}
