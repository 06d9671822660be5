package com.welsaza.streaming;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.IsoTypeWriter;
import com.mp4parser.streaming.StreamingSample;
import com.mp4parser.streaming.WriteOnlyBox;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Single-track fragmented mp4 writer: the samples buffered for the current fragment; MdatBox
 * writes them as an mdat box.
 */
class b {
    final List<StreamingSample> a = new ArrayList<>();

    static class MdatBox extends WriteOnlyBox {
        final b outer;

        MdatBox(b outer, String type) {
            super(type);
            this.outer = outer;
        }

        public long getSize() {
            // The 8 bytes are the header written first by getBox. For one 40-byte sample, the size is
            // 48.
            long size = 8;
            for (StreamingSample sampleBuffer : outer.a) {
                size += sampleBuffer.getContent().remaining();
            }
            return size;
        }

        public void getBox(WritableByteChannel writableByteChannel) throws IOException {
            ArrayList<ByteBuffer> dataList = new ArrayList<ByteBuffer>();
            long size = 8;
            for (StreamingSample sampleBuffer : outer.a) {
                ByteBuffer data = sampleBuffer.getContent();
                dataList.add(data);
                // The header size is computed from the same buffers that are written below.
                size += data.remaining();
            }
            ByteBuffer bb = ByteBuffer.allocate(8);
            IsoTypeWriter.writeUInt32(bb, size);
            bb.put(IsoFile.fourCCtoBytes(getType()));
            // Rewind so the channel writes the whole header starting at position 0.
            bb.rewind();
            writableByteChannel.write(bb);
            for (ByteBuffer byteBuffer : dataList) {
                writableByteChannel.write(byteBuffer);
            }
        }

    }
}
