/*
 * Collects channel writes in a fixed one-million-byte array and hands them to the wrapped
 * OutputStream only when a write would not fit, or on close. This keeps the number of calls to the
 * stream down.
 */
package com.solderia.rippleeffectmaker.videos.trim;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

public class BufferedChannel implements WritableByteChannel
{
    private boolean open;
    private final OutputStream out;
    private final byte[] buffer;
    private final ByteBuffer byteBuffer;

    public BufferedChannel(OutputStream out)
    {
        this.open = true;
        this.buffer = new byte[1000000];
        this.out = out;
        this.byteBuffer = ByteBuffer.wrap(buffer);
    }

    @Override
    public int write(ByteBuffer src)
    {
        int remaining = src.remaining();

        // When src won't fit, the buffered bytes are written out and the buffer is emptied. A
        // single src larger than the whole million bytes still throws.
        if (remaining > byteBuffer.remaining())
        {
            flushBuffer();
            byteBuffer.clear();

            if (remaining > byteBuffer.remaining())
                throw new BufferOverflowException();
        }

        byteBuffer.put(src);
        return remaining;
    }

    @Override
    public boolean isOpen()
    {
        return this.open;
    }

    @Override
    public void close()
    {
        flushBuffer();
        this.open = false;
    }

    private void flushBuffer()
    {
        try
        {
            // IOException is rethrown unchecked because write and close here declare none; the
            // wrapped stream itself is not closed.
            out.write(buffer, 0, byteBuffer.position());
        }
        catch (IOException ex)
        {
            throw new RuntimeException(ex);
        }
    }
}
