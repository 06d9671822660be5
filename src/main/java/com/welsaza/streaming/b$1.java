package com.welsaza.streaming;

import com.coremedia.iso.g;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;

class b$1 extends WriteOnlyBox {
    final b outer;

    b$1(b outer, String type) {
        super(type);
        this.outer = outer;
    }

    public long getSize() {
        // The 8 bytes are the header written first by getBox. For one 40-byte sample, the size is
        // 48.
        long size = 8;
        for (d sampleBuffer : outer.a) {
            size += sampleBuffer.a().remaining();
        }
        return size;
    }

    public void getBox(WritableByteChannel writableByteChannel) throws IOException {
        ArrayList<ByteBuffer> dataList = new ArrayList<ByteBuffer>();
        long size = 8;
        for (d sampleBuffer : outer.a) {
            ByteBuffer data = sampleBuffer.a();
            dataList.add(data);
            // The header size is computed from the same buffers that are written below.
            size += data.remaining();
        }
        ByteBuffer bb = ByteBuffer.allocate(8);
        g.b(bb, size);
        bb.put(com.coremedia.iso.d.a(getType()));
        // Rewind so the channel writes the whole header starting at position 0.
        bb.rewind();
        writableByteChannel.write(bb);
        for (ByteBuffer byteBuffer : dataList) {
            writableByteChannel.write(byteBuffer);
        }
    }

}
