package com.solderia.rippleeffectmaker.videos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Node;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

@RunWith(RobolectricTestRunner.class)
public class GifEncoderTest {

    /** The ripple tool's GIF export: frames come back from a standard GIF reader as drawn. */
    @Test
    public void framesDecodeWithTheirColoursDelayAndLoop() throws Exception {
        Bitmap first = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        first.eraseColor(Color.RED);
        for (int y = 0; y < 30; y++) for (int x = 20; x < 40; x++) first.setPixel(x, y, Color.BLUE);
        Bitmap second = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        second.eraseColor(Color.GREEN);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GifEncoder encoder = new GifEncoder(true);
        encoder.start(out, -1, -1);
        encoder.addFrame(out, first, 60);
        encoder.addFrame(out, second, 30);
        encoder.finish(out);

        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(out.toByteArray()));
        reader.setInput(in);
        assertEquals(2, reader.getNumImages(true));
        BufferedImage one = reader.read(0);
        assertEquals(40, one.getWidth());
        assertEquals(30, one.getHeight());
        assertEquals(0xFF0000, one.getRGB(5, 5) & 0xFFFFFF);
        assertEquals(0x0000FF, one.getRGB(35, 25) & 0xFFFFFF);
        assertEquals(0x00FF00, reader.read(1).getRGB(20, 15) & 0xFFFFFF);

        IIOMetadata metadata = reader.getImageMetadata(0);
        Node root = metadata.getAsTree("javax_imageio_gif_image_1.0");
        String delay = null;
        boolean loops = false;
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeName().equals("GraphicControlExtension")) {
                delay = n.getAttributes().getNamedItem("delayTime").getNodeValue();
            }
            if (n.getNodeName().equals("ApplicationExtensions")) {
                loops = n.getFirstChild().getAttributes().getNamedItem("applicationID").getNodeValue().equals("NETSCAPE");
            }
        }
        assertEquals("6", delay);
        assertTrue(loops);
    }

    /** A busy frame (more colours than a GIF table holds) still comes back close to its colours. */
    @Test
    public void manyColoursAreReducedToTheNearestOfTheTable() throws Exception {
        Bitmap frame = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) frame.setPixel(x, y, Color.rgb(x * 4, y * 4, (x + y) * 2));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GifEncoder encoder = new GifEncoder(false);
        encoder.start(out, -1, -1);
        encoder.addFrame(out, frame, 40);
        encoder.finish(out);

        BufferedImage image = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
        for (int y = 0; y < 64; y += 9) {
            for (int x = 0; x < 64; x += 7) {
                int rgb = image.getRGB(x, y);
                assertTrue(Math.abs(((rgb >> 16) & 0xFF) - x * 4) <= 24);
                assertTrue(Math.abs(((rgb >> 8) & 0xFF) - y * 4) <= 24);
                assertTrue(Math.abs((rgb & 0xFF) - (x + y) * 2) <= 24);
            }
        }
    }
}
