package com.solderia.rippleeffectmaker.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import com.solderia.rippleeffectmaker.opengl.geometry.TextureCoordinates;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.util.LinkedList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Owns the renderer of a GPUImageView: one bitmap drawn through an ImageFilter, fitted (CENTER_INSIDE) or cropped
 * (CENTER_CROP) to the surface, then zoomed and panned in normalized units (2 = the whole surface).
 */
public class GPUImage {
    public enum ScaleType {CENTER_INSIDE, CENTER_CROP}

    public interface ImageLoadListener {
        /* on the main thread; null when the image could not be read */
        void onBitmapReady(Bitmap bitmap);
    }

    static final float[] CUBE = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final int MAX_SIZE = 2048;

    private final Context context;
    private final ImageRenderer renderer = new ImageRenderer();
    protected GLSurfaceView glSurfaceView;
    private ImageFilter filter = new ImageFilter();
    private Bitmap currentBitmap;
    private ScaleType scaleType = ScaleType.CENTER_CROP;
    private Rotation rotation = Rotation.NORMAL;
    private float zoom = 1f, offsetX, offsetY;

    public GPUImage(Context context) {
        this.context = context;
    }

    public void setGLSurfaceView(GLSurfaceView view) {
        glSurfaceView = view;
        view.setEGLContextClientVersion(getGlVersion());
        view.setRenderer(renderer);
        view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        view.requestRender();
    }

    public void requestRender() {
        if (glSurfaceView != null) glSurfaceView.requestRender();
    }

    public void setFilter(ImageFilter newFilter) {
        final ImageFilter next = newFilter != null ? newFilter : new ImageFilter();
        final ImageFilter old = filter;
        filter = next;
        renderer.queue(new Runnable() {
            public void run() {
                if (old != next && old.isInitialized()) old.destroy();
                if (!next.isInitialized()) renderer.initFilter(next);
            }
        });
        requestRender();
    }

    public ImageFilter getFilter() {
        return filter;
    }

    /* a new image: the zoom and pan are reset */
    public void setImage(Bitmap bitmap) {
        resetTransform();
        processImage(bitmap);
    }

    /* replaces the image shown, keeping the zoom and pan */
    public void processImage(final Bitmap bitmap) {
        currentBitmap = bitmap;
        renderer.queue(new Runnable() {
            public void run() {
                renderer.upload(bitmap);
            }
        });
        requestRender();
    }

    public void setImage(Uri uri) {
        setImage(decode(uri));
    }

    public void setImage(File file) {
        setImage(decode(Uri.fromFile(file)));
    }

    public void loadImageAsync(final Uri uri, final ImageLoadListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                final Bitmap bitmap = decode(uri);
                main.post(new Runnable() {
                    public void run() {
                        if (bitmap != null) setImage(bitmap);
                        if (listener != null) listener.onBitmapReady(bitmap);
                    }
                });
            }
        }).start();
    }

    /* drops the image (the bitmap stays the caller's) */
    public void deleteImage() {
        currentBitmap = null;
        renderer.queue(new Runnable() {
            public void run() {
                renderer.deleteTexture();
            }
        });
        requestRender();
    }

    public Bitmap getImage() {
        return currentBitmap;
    }

    public int getImageWidth() {
        return currentBitmap != null ? currentBitmap.getWidth() : 0;
    }

    public int getImageHeight() {
        return currentBitmap != null ? currentBitmap.getHeight() : 0;
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        updateRatio();
    }

    public void setRotation(Rotation rotation) {
        this.rotation = rotation;
        updateRatio();
    }

    /* refits the image after the surface's aspect ratio or the scale type changed */
    public void updateRatio() {
        renderer.queue(new Runnable() {
            public void run() {
                renderer.adjustImageScaling();
            }
        });
        requestRender();
    }

    public void setZoom(float scale, float x, float y) {
        zoom = scale;
        offsetX = x;
        offsetY = y;
    }

    public void resetTransform() {
        setZoom(1f, 0f, 0f);
    }

    public float getZoom() {
        return zoom;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    /* the current image drawn through the current filter, off screen; a surface initializes the filter again after */
    public Bitmap getBitmapWithFilterApplied() {
        Bitmap result = currentBitmap == null ? null : BitmapRenderer.getInstance().processBitmap(filter, currentBitmap);
        if (glSurfaceView != null) setFilter(filter);
        return result;
    }

    /* OpenGL ES version of the surface's context */
    protected int getGlVersion() {
        return 2;
    }

    /* GL thread, each frame before the filter draws */
    protected void onBeforeDraw(ImageFilter filter) {
    }

    /* GL thread, each frame after the filter drew the image texture */
    protected void onAfterDraw(int textureId) {
    }

    /** Reads an image from a content or file Uri, subsampled to at most MAX_SIZE a side; null on failure. */
    private Bitmap decode(Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            read(uri, options);
            options.inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIZE) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            return read(uri, options);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    private Bitmap read(Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream in = "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath())
                : context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            if (in != null) in.close();
        }
    }

    private class ImageRenderer implements GLSurfaceView.Renderer {
        private final LinkedList<Runnable> pending = new LinkedList<>();
        private int textureId = GlHelper.NO_TEXTURE;
        private int outputWidth, outputHeight, imageWidth, imageHeight;
        private FloatBuffer cubeBuffer = GlHelper.floats(CUBE);
        private FloatBuffer textureBuffer = GlHelper.floats(TextureCoordinates.getCoordinates(Rotation.NORMAL, false, false));

        void queue(Runnable task) {
            synchronized (pending) {
                pending.addLast(task);
            }
        }

        @Override
        public void onSurfaceCreated(GL10 unused, EGLConfig config) {
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            textureId = GlHelper.NO_TEXTURE;
            initFilter(filter);
            if (currentBitmap != null) upload(currentBitmap);
        }

        @Override
        public void onSurfaceChanged(GL10 unused, int width, int height) {
            outputWidth = width;
            outputHeight = height;
            GLES20.glViewport(0, 0, width, height);
            filter.setOutputSize(width, height);
            filter.onOutputSizeChanged();
            adjustImageScaling();
        }

        @Override
        public void onDrawFrame(GL10 unused) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            synchronized (pending) {
                while (!pending.isEmpty()) pending.removeFirst().run();
            }
            onBeforeDraw(filter);
            if (textureId != GlHelper.NO_TEXTURE) {
                filter.drawScaled(textureId, cubeBuffer, textureBuffer, zoom, 0f, offsetX, offsetY, 1f, 1f, false);
            }
            onAfterDraw(textureId);
        }

        void initFilter(ImageFilter f) {
            f.init();
            f.onInit();
            GLES20.glUseProgram(f.getProgram());
            f.setOutputSize(outputWidth, outputHeight);
            f.onOutputSizeChanged();
        }

        void upload(Bitmap bitmap) {
            if (bitmap == null || bitmap.isRecycled()) return;
            boolean sameSize = bitmap.getWidth() == imageWidth && bitmap.getHeight() == imageHeight;
            if (!sameSize) deleteTexture();
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            textureId = GlHelper.loadTexture(bitmap, textureId, false);
            imageWidth = bitmap.getWidth();
            imageHeight = bitmap.getHeight();
            adjustImageScaling();
        }

        void deleteTexture() {
            if (textureId != GlHelper.NO_TEXTURE) GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = GlHelper.NO_TEXTURE;
            imageWidth = 0;
            imageHeight = 0;
        }

        /* CENTER_INSIDE shrinks the quad to the image's shape, CENTER_CROP cuts the texture instead */
        void adjustImageScaling() {
            if (outputWidth == 0 || outputHeight == 0 || imageWidth == 0 || imageHeight == 0) return;
            boolean turned = rotation == Rotation.ROTATION_90 || rotation == Rotation.ROTATION_270;
            float w = turned ? imageHeight : imageWidth, h = turned ? imageWidth : imageHeight;
            float fit = Math.max(outputWidth / w, outputHeight / h);
            float ratioWidth = Math.round(w * fit) / (float) outputWidth;
            float ratioHeight = Math.round(h * fit) / (float) outputHeight;
            float[] cube = CUBE.clone();
            float[] coords = TextureCoordinates.getCoordinates(rotation, false, false).clone();
            if (scaleType == ScaleType.CENTER_CROP) {
                float dx = (1 - 1 / ratioWidth) / 2, dy = (1 - 1 / ratioHeight) / 2;
                for (int i = 0; i < coords.length; i += 2) {
                    coords[i] = coords[i] == 0f ? dx : 1 - dx;
                    coords[i + 1] = coords[i + 1] == 0f ? dy : 1 - dy;
                }
            } else {
                for (int i = 0; i < cube.length; i += 2) {
                    cube[i] /= ratioHeight;
                    cube[i + 1] /= ratioWidth;
                }
            }
            cubeBuffer = GlHelper.floats(cube);
            textureBuffer = GlHelper.floats(coords);
        }
    }
}
