/*
 * Runs a video encoder on its own Looper thread and drives it with handler messages. start
 * launches the thread and blocks on lock until run has created the handler and set ready. It then
 * posts message 0 with the config. On that thread, message 0 builds the encoder core, an EGL
 * context sharing the caller's context, a window surface on the encoder's input surface, and the
 * GL program. Later message codes draw frames, set the size, swap the EGL context, stop encoding
 * or quit the Looper. Encoder and EGL objects are touched only by methods that handleMessage
 * calls.
 */
package com.solderia.rippleeffectmaker.util;

import android.opengl.EGLContext;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.solderia.rippleeffectmaker.opengl.ImageFilter;
import com.solderia.rippleeffectmaker.opengl.GlHelper;
import com.solderia.rippleeffectmaker.opengl.egl.EglCore;
import com.solderia.rippleeffectmaker.opengl.egl.EglWindowSurface;
import com.solderia.rippleeffectmaker.opengl.video.VideoEncoderCore;
import com.solderia.rippleeffectmaker.opengl.video.VideoPulseRenderer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.FloatBuffer;

public class VideoEncoder implements Runnable {

    private FloatBuffer textureBuffer;
    private FloatBuffer vertexBuffer;
    /**
     * Reset to 0 for each new config and increased by one for each drawn frame.
     */
    private int frameCount;
    private EglWindowSurface windowSurface;
    /**
     * running stops a second start from launching another thread, and ready tells start that the
     * handler exists; both are changed only while lock is held.
     */
    private boolean ready;
    private boolean running;
    /**
     * Written on the encoder thread and read by the caller after start has waited.
     */
    private volatile EncoderHandler handler;
    private Object lock = new Object();
    /**
     * Four x,y corners that span clip space from -1 to 1, in the order bottom-left, bottom-right,
     * top-left, top-right.
     */
    static final float[] vertices = {-1.0F, -1.0F, 1.0F, -1.0F, -1.0F, 1.0F, 1.0F, 1.0F};
    private EglCore eglCore;
    private ImageFilter renderer;
    private int height;
    private int width;
    private VideoEncoderCore videoEncoder;
    private VideoEncoder.FrameListener frameListener;
    /**
     * Static, so it holds the program linked by the latest initEncoder across all instances; it is
     * -1 until a program is linked.
     */
    public static int programId = -1;
    private VideoEncoder.CleanupListener cleanupListener;

    public void setFrameListener(VideoEncoder.FrameListener frameListener) {
        this.frameListener = frameListener;
    }

    public void start(VideoEncoder.EncoderConfig encoderConfig) {
        // The lock is held while the thread starts, but wait releases it, which lets run enter its
        // own synchronized block.
        synchronized(this.lock) {
            if(this.running) {
                return;
            }

            this.running = true;
            (new Thread(this, "TestEncoder")).start();

            // Looping on ready covers spurious wakeups and interrupts; an interrupt is printed and
            // start keeps waiting.
            while(!this.ready) {
                try {
                    this.lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // run assigns handler before it sets ready, so handler is not null once the wait loop has
        // ended.
        Handler encoderHandler = this.handler;
        // The config is handled later on the encoder thread, so start returns before the encoder
        // exists.
        encoderHandler.sendMessage(encoderHandler.obtainMessage(0, encoderConfig));
    }

    @Override
    public void run() {
        // Looper.prepare has to come before the handler is created, because a Handler binds to the
        // current thread's Looper.
        Looper.prepare();
        synchronized(this.lock) {
            this.handler = new VideoEncoder.EncoderHandler(this);
            long startTime = System.currentTimeMillis();
            boolean waited = false;

            // Spin for 400 ms before signalling that the handler is ready.
            while(!waited) {
                if(System.currentTimeMillis() - startTime >= 400L) {
                    this.ready = true;
                    // The waiting start wakes only after this block exits and frees the lock.
                    this.lock.notify();
                    waited = true;
                }
            }
        }

        // Blocks until message 5 quits the Looper. The flags are then reset so a later start can
        // start a new thread.
        Looper.loop();
        synchronized(this.lock) {
            this.running = false;
            this.ready = false;
        }
    }

    private void startFromConfig(VideoEncoder.EncoderConfig encoderConfig) {
        this.frameCount = 0;
        this.initEncoder(encoderConfig.eglContext, encoderConfig.width, encoderConfig.height, encoderConfig.frameRate, encoderConfig.outputFile);
    }

    private void drawFrameWithTimestamp(float[] transformMatrix, long timestampNanos) {
        this.drawFrame(timestampNanos);
    }

    private void drawFrame(long timestamp) {
        // Does nothing until initEncoder has created the encoder, and nothing after it is
        // released.
        if(this.videoEncoder != null) {
            // Draining without end-of-stream collects output that is already encoded before a new
            // frame is submitted.
            this.videoEncoder.drainEncoder(false);
            this.renderer.drawScaled(this.height, this.vertexBuffer, this.textureBuffer, 1.0F, 1.0F, 0.0F, 0.0F, 1.0F, 1.0F, Boolean.valueOf(false));
            // The presentation time has to be set before swapBuffers, which hands the frame to the
            // encoder with that time.
            this.windowSurface.setPresentationTime(timestamp);
            ++this.frameCount;
            this.windowSurface.swapBuffers();
            if(this.frameListener != null) {
                this.frameListener.onFrame();
            }

        }
    }

    private void stopEncoding() {
        try {
            if(this.videoEncoder != null) {
                try {
                    // true marks end of stream. The finally block releases resources even if
                    // draining throws, and the outer catch only prints.
                    this.videoEncoder.drainEncoder(true);
                } finally {
                    this.releaseEncoder();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void setWidth(int width) {
        this.width = width;
    }

    private void setHeight(int height) {
        this.height = height;
    }

    private void initEgl(EGLContext sharedContext) {
        // Needs the surface and core that initEncoder created. The old surface is released before
        // its core, then rebuilt on a new core that shares the given context, and made current so
        // later GL calls target it.
        this.windowSurface.releaseEglSurface();
        this.eglCore.release();
        this.eglCore = new EglCore(sharedContext, 1);
        this.windowSurface.recreate(this.eglCore);
        this.windowSurface.makeCurrent();
    }

    /**
     * Any exception is printed, and whatever was created before the failure is released.
     */
    private void initEncoder(EGLContext sharedContext, int width, int height, int bitRate, File outputFile) {
        try {
            System.currentTimeMillis();
            // Created first because the window surface below renders into its input surface.
            this.videoEncoder = new VideoEncoderCore(width, height, bitRate, outputFile);
            this.eglCore = new EglCore(sharedContext, 1);
            this.windowSurface = new EglWindowSurface(this.eglCore, this.videoEncoder.getInputSurface(), true);
            // The context has to be current before loadProgram, because GL calls act on the
            // current context.
            this.windowSurface.makeCurrent();
            String VERTEX_SHADER_1 = "attribute vec4 position;\n"
                    + "attribute vec4 inputTextureCoordinate;\n"
                    + "varying vec2 textureCoordinate;\n \n"
                    + "void main()\n"
                    + "{\n"
                    + "    gl_Position = position;\n"
                    + "    textureCoordinate = inputTextureCoordinate.xy;\n"
                    + "}";
            programId = GlHelper.loadProgram(VERTEX_SHADER_1, VideoPulseRenderer.bindItems());
            if(this.frameListener != null) {
                this.frameListener.onFrame();
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.releaseEncoder();
        }

    }

    private void releaseEncoder() {
        // The videoEncoder guard makes a repeated call do nothing, and each field is nulled so
        // nothing is released twice.
        if(this.videoEncoder != null) {
            this.videoEncoder.release();
            this.videoEncoder = null;
            if(this.windowSurface != null) {
                this.windowSurface.release();
                this.windowSurface = null;
            }

            if(this.eglCore != null) {
                this.eglCore.release();
                this.eglCore = null;
            }

            if(this.cleanupListener != null) {
                this.cleanupListener.onRelease();
            }
        }

    }

    public interface CleanupListener {
        void onRelease();
    }

    public interface FrameListener {
        void onFrame();
    }

    public static class EncoderConfig {
        final File outputFile;
        final int width;
        final int height;
        final int frameRate;
        final EGLContext eglContext;

        public EncoderConfig(File outputFile, int width, int height, int frameRate, EGLContext eglContext) {
            this.outputFile = outputFile;
            this.width = width;
            this.height = height;
            this.frameRate = frameRate;
            this.eglContext = eglContext;
        }

        @Override
        public String toString() {
            // Prints, for example, "EncoderConfig: 640x480 @30 to '/out.mp4' ctxt=" followed by
            // the context.
            return "EncoderConfig: " + this.width + "x" + this.height + " @" + this.frameRate + " to \'" + this.outputFile.toString() + "\' ctxt=" + this.eglContext;
        }
    }

    private static class EncoderHandler extends Handler {
        private WeakReference<VideoEncoder> encoderRef;

        public EncoderHandler(VideoEncoder encoder) {
            // A weak reference lets the encoder be collected while messages are still queued;
            // those messages are then logged and dropped.
            this.encoderRef = new WeakReference<VideoEncoder>(encoder);
        }

        @Override
        public void handleMessage(Message message) {
            int what = message.what;
            Object obj = message.obj;
            VideoEncoder encoder = this.encoderRef.get();
            if(encoder == null) {
                Log.w("Recording", "EncoderHandler.handleMessage: encoder is null");
            } else {
                switch(what) {
                    case 0:
                        encoder.startFromConfig((VideoEncoder.EncoderConfig) obj);
                        break;
                    case 1:
                        encoder.stopEncoding();
                        break;
                    case 2:
                        // The 64-bit time arrives split into two ints, and masking arg2 keeps its
                        // sign bits out of the high half. arg1 = 1 and arg2 = -1 give (1 << 32) |
                        // 0xFFFFFFFF = 8589934591.
                        long timestamp = (long) message.arg1 << 32 | (long) message.arg2 & 4294967295L;
                        encoder.drawFrameWithTimestamp((float[]) obj, timestamp);
                        break;
                    case 3:
                        encoder.setWidth(message.arg1);
                        break;
                    case 4:
                        encoder.initEgl((EGLContext) message.obj);
                        break;
                    case 5:
                        // Quitting ends Looper.loop in run, which then clears running and ready.
                        Looper.myLooper().quit();
                        break;
                    case 6:
                        encoder.setHeight(message.arg1);
                        break;
                    default:
                        // Any code other than 0 to 6 throws on the encoder thread.
                        throw new RuntimeException("Unhandled msg what=" + what);
                }

            }
        }
    }
}
