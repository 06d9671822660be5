package com.welsaza.streaming;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.IsoTypeWriter;
import com.mp4parser.streaming.StreamingSample;
import com.mp4parser.streaming.StreamingTrack;
import com.mp4parser.streaming.WriteOnlyBox;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Multi-track fragmented mp4 writer: the samples buffered for the current fragment, per track;
 * MdatBox writes one track's samples as an mdat box.
 */
class a {
    final Map<StreamingTrack, List<StreamingSample>> a = new HashMap<>();

    static class MdatBox extends WriteOnlyBox {
        final a outer;
        private final StreamingTrack streamingTrack;


        MdatBox(a outer, String type, StreamingTrack streamingTrack) {
            super(type);
            this.outer = outer;
            this.streamingTrack = streamingTrack;
        }

        public long getSize() {
            // The 8 bytes are the header that getBox writes first. For samples of 100 and 50 bytes,
            // the size is 158.
            long size = 8;
            for (StreamingSample sampleBuffer : outer.a.get(streamingTrack)) {
                size += sampleBuffer.getContent().remaining();
            }
            return size;
        }

        @Override
        public void getBox(WritableByteChannel writableByteChannel) throws IOException {
            ArrayList<ByteBuffer> dataList = new ArrayList<>();
            long size = 8;
            for (StreamingSample sampleBuffer : outer.a.get(streamingTrack)) {
                ByteBuffer data = sampleBuffer.getContent();
                dataList.add(data);
                // Size is summed in the same pass that collects the buffers, so the header matches
                // what is written.
                size += data.remaining();
            }
            ByteBuffer bb = ByteBuffer.allocate(8);
            IsoTypeWriter.writeUInt32(bb, size);
            bb.put(IsoFile.fourCCtoBytes(getType()));
            // Rewinding sends the 8 header bytes from position 0. Without it, write would start at the
            // end.
            bb.rewind();
            writableByteChannel.write(bb);
            for (ByteBuffer byteBuffer : dataList) {
                writableByteChannel.write(byteBuffer);
            }
        }

    }
}
