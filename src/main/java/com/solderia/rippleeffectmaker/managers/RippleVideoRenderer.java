/*
 * Animates a still image by warping it through a triangle mesh that an OpenCV motion filter moves
 * over time, crossfading two phases of one cycle. buildFrame turns the filter's mask and moved
 * vertices for a frame index into per-triangle affine transforms, cached by index, which a
 * ToneCurveFilter draws with weights from getBlendRatio. This drives three paths: live preview
 * after initPreview and onPrepare, video export where a save thread renders a frame whenever
 * frameCounter changes, and GIF export where frames are rendered offscreen and encoded. Frame
 * indices, the previous frame pair, the transform cache and frameCounter are shared across these
 * paths and threads.
 */
package com.solderia.rippleeffectmaker.managers;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.bitmap.BitmapFactoryUtils;
import com.belnetec.jni.OpenCVMotionFilter;
import com.solderia.rippleeffectmaker.constants.Constants;
import com.solderia.rippleeffectmaker.filter.Callbacks;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.opengl.BitmapRenderer;
import com.solderia.rippleeffectmaker.opengl.ImageFilter;
import com.solderia.rippleeffectmaker.opengl.ToneCurveFilter;
import com.solderia.rippleeffectmaker.opengl.video.VideoGPUImageView;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.videos.BaseVideoRenderer;
import com.solderia.rippleeffectmaker.videos.GifEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ConcurrentHashMap;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class RippleVideoRenderer extends BaseVideoRenderer {
    private int frameLimit = 10000;
    private ToneCurveFilter renderFilter;
    private boolean isPlaying;
    private boolean isSaving;
    private OpenCVMotionFilter motionFilter;
    private Bitmap sourceBitmap;
    private VideoGPUImageView imageView;
    /**
     * Two playback positions rendered together; setup places them half a cycle apart and
     * advanceIndices moves them in step.
     */
    private int frameIndexA = 0;
    private int frameIndexB = 0;
    private int totalFrames = 0;
    private Bitmap outputBitmap;
    private Point[] targetPoints;
    private Point[] sourcePoints;
    private Mat sourceMat;
    /**
     * The last drawn pair is kept so its bitmaps can be recycled only after the next pair has been
     * handed to the filter.
     */
    private FrameData previousFrame;
    private FrameData previousFrameB;
    private Callbacks.IntStringCallback progressListener;
    private int repeatCount = 0;
    private int width;
    private int height;
    private int frameStep = 4;
    /**
     * Volatile because the save thread advances it while incrementFrameCount and getFrameTimestamp
     * may run on other threads.
     */
    private volatile int frameCounter = 0;
    private Thread saveThread;
    /**
     * Warp data per frame index, cleared on every setup since it depends on the current filter's
     * mesh.
     */
    private ConcurrentHashMap<Integer, float[]> frameCache;
    private int pointCount;
    private MatOfPoint2f meshPoints;
    private Bitmap currentBitmap;
    private Bitmap maskBitmap;
    // Frame state per counter: 0 queued, 1 rendered, 2 timestamp handed out
    private ConcurrentHashMap<Integer, Integer> frameStates;
    private boolean forward = true;
    /**
     * Taken from the filter's getFrameNumber; advanceIndices treats 0 as a forward loop, 1 as
     * back-and-forth and 2 as a backward loop.
     */
    private int animationMode = 0;
    private Bitmap blendMask;
    long lastFrameTime;

    public RippleVideoRenderer() {
        frameCache = new ConcurrentHashMap<>();
    }

    public void updateFrame(Bitmap newFrame) {
        // Scales to the size of the bitmap set in onPrepare, so it must not run before that.
        currentBitmap = Bitmap.createScaledBitmap(newFrame, currentBitmap.getWidth(), currentBitmap.getHeight(), true);
        imageView.setImage(currentBitmap);
    }

    private void setupAnimation(int w, int h, Mat srcMat, OpenCVMotionFilter filter) {
        setupAnimationWithSource(w, h, srcMat, filter, false);
    }

    private void setupAnimationWithSource(int w, int h, Mat srcMat, OpenCVMotionFilter filter, boolean useSourceMat) {
        height = h;
        width = w;
        sourceMat = srcMat;
        motionFilter = filter;
        // Cached transforms belong to the previous mesh, so they are dropped before this filter is
        // used.
        frameCache.clear();
        animationMode = motionFilter.getFrameNumber();
        motionFilter.setFrameLength((float) totalFrames);
        // Triangulating frame 0 first makes getOriginalTriangles return the rest-pose vertices,
        // three Points per triangle in order.
        motionFilter.applyDelaunayForFrame(0);
        meshPoints = new MatOfPoint2f();
        motionFilter.getOriginalTriangles(meshPoints);
        sourcePoints = meshPoints.toArray();
        meshPoints.release();

        renderFilter = new ToneCurveFilter();
        renderFilter.setSize(width, height);

        // Only startGifExport passes true, so the watermark is set up only for GIF export and only
        // while the session reports busy.
        if (usesStillImage() && useSourceMat) {
            renderFilter.setRecording(isWatermarkRequired());
            blendMask = AppUtils.createWatermarkedBitmap(width, height, true);
            renderFilter.setWatermarkBitmap(blendMask);
        }

        if (null != outputBitmap && !outputBitmap.isRecycled())
            outputBitmap.recycle();
        outputBitmap = BitmapFactoryUtils.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        Mat dummy = new Mat();
        // Using the mat as its own mask sets every nonzero pixel to 255, e.g. 37 becomes 255 and 0
        // stays 0, before it is expanded to RGBA as the filter's mask bitmap. This changes the
        // caller's Mat in place.
        sourceMat.setTo(new Scalar(255), sourceMat);
        dummy.create(srcMat.rows(), srcMat.cols(), CvType.CV_8UC4);
        Imgproc.cvtColor(sourceMat, dummy, Imgproc.COLOR_GRAY2RGBA);
        Utils.matToBitmap(dummy, outputBitmap);
        dummy.release();
        renderFilter.setMaskBitmap(outputBitmap);

        // Each triangle yields a 2x3 affine matrix stored as two rows of four floats, so 300
        // vertices mean 100 triangles and 200 rows; the value returned is kept as pointCount, and
        // buildFrame allocates pointCount * 4 floats per frame.
        pointCount = renderFilter.setTextureSize((sourcePoints.length / 3) * 2);
        resetFrameIndices();
    }

    /**
     * Start positions per mode; with totalFrames 60, modes 0 and 1 give A=0 and B=30, and mode 2
     * gives A=60 and B=30. Any other mode leaves the indices as they were.
     */
    private void resetFrameIndices() {
        switch (animationMode) {
            case 0:
                frameIndexA = 0;
                frameIndexB = totalFrames / 2;
                break;
            case 1:
                frameIndexA = 0;
                frameIndexB = totalFrames / 2;
                break;
            case 2:
                frameIndexA = totalFrames;
                frameIndexB = frameIndexA / 2;
                break;
        }
    }

    private boolean usesStillImage() {
        return RippleSessionManager.getInstance().getBusy();
    }

    /**
     * Converts the filter's processed mask for a frame into an ARGB bitmap, expanding a
     * single-channel mask from gray to RGBA first; any exception during conversion yields null,
     * which buildFrame passes on as a failed frame.
     */
    private Bitmap renderFrame(int frameCount) {
        Mat maskMat = new Mat();
        motionFilter.getProcessedMaskMat(maskMat, frameCount);

        Bitmap bitmap = BitmapFactoryUtils.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        try {

            if (maskMat.channels() == 1) {
                Mat rgb = new Mat();
                rgb.create(maskMat.rows(), maskMat.cols(), CvType.CV_8UC4);
                Imgproc.cvtColor(maskMat, rgb, Imgproc.COLOR_GRAY2RGBA);
                Utils.matToBitmap(rgb, bitmap);
                rgb.release();
            } else {
                Utils.matToBitmap(maskMat, bitmap);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            bitmap = null;
        }

        maskMat.release();

        return bitmap;
    }

    @Override
    public void onStart() {
        // Renders one frame only while the session is active and isPlaying is set, which the
        // metadata branch of onPrepare does after setup.
        if (canAnimate()) {
            try {
                renderNextFrame();
                lastFrameTime = System.currentTimeMillis();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private boolean canAnimate() {
        return RippleSessionManager.getInstance().isActive() && isPlaying;
    }

    @Override
    public void onRepeat() {
        if (canAnimate()) {
            repeatCount++;
            logDebug("***** Repeating Animation " + repeatCount + ", " + getThreadId() + " *****");
            restartRendering();
        }
    }

    @Override
    public void onStop() {
        isPlaying = false;
        super.onStop();
    }

    /**
     * Only stores inputs and starts the base renderer's thread; the mesh setup that uses
     * sourceBitmap, maskBitmap and motionFilter happens later in onPrepare.
     */
    public void initPreview(Bitmap pSourceBitmap, Bitmap pDisplayBitmap, VideoGPUImageView pView, OpenCVMotionFilter pMotionFilter, int pTotalFrames) {
        imageView = pView;
        sourceBitmap = pSourceBitmap;
        maskBitmap = pDisplayBitmap;
        motionFilter = pMotionFilter;
        animationMode = motionFilter.getFrameNumber();
        totalFrames = pTotalFrames;
        forward = true;
        startThread();
    }

    /**
     * Returns null when the mask bitmap cannot be made; otherwise pairs that bitmap with warp data
     * computed once per frame index and reused from frameCache on later passes.
     */
    private FrameData buildFrame(int frameCount) {
        motionFilter.applyDelaunayForFrame(frameCount);

        Bitmap bitmap = renderFrame(frameCount);

        if (null == bitmap)
            return null;

        meshPoints.setTo(new Scalar(0));
        motionFilter.getDynamicTriangles(meshPoints);
        targetPoints = meshPoints.toArray();
        meshPoints.release();

        float[] toneCurve = frameCache.get(frameCount);
        if (null == toneCurve) {
            toneCurve = new float[pointCount * 4];
            // One affine transform per triangle, mapping the moved triangle back to the source one
            for (int i = 0; i < targetPoints.length; i += 3) {
                Point[] srcPoints = new Point[3];
                srcPoints[0] = sourcePoints[i];
                srcPoints[1] = sourcePoints[i + 1];
                srcPoints[2] = sourcePoints[i + 2];
                MatOfPoint2f srcTriangleMat = new MatOfPoint2f(srcPoints);
                Point[] dstPoints = new Point[3];
                dstPoints[0] = targetPoints[i];
                dstPoints[1] = targetPoints[i + 1];
                dstPoints[2] = targetPoints[i + 2];
                MatOfPoint2f dstTriangleMat = new MatOfPoint2f(dstPoints);
                Mat rawWarpMat = Imgproc.getAffineTransform(dstTriangleMat, srcTriangleMat);
                for (int r = 0; r < rawWarpMat.rows(); r++) {
                    // Triangle i/3 fills rows 2*(i/3) and 2*(i/3)+1 of four floats each; e.g. i=6
                    // gives rows 4 and 5, so offsets 16 to 18 and 20 to 22 take the affine
                    // coefficients.
                    int row = 4 * (i * 2 / 3 + r);
                    for (int c = 0; c < rawWarpMat.cols(); c++) {
                        double[] val = rawWarpMat.get(r, c);
                        if (null != val && val.length > 0)
                            toneCurve[row + c] = (float) val[0];
                    }
                    // The fourth float of each row is set to 255 while the first three hold that
                    // row's coefficients.
                    toneCurve[row + 3] = 255;
                }
                srcTriangleMat.release();
                dstTriangleMat.release();
                rawWarpMat.release();
            }
            frameCache.put(frameCount, toneCurve);
        }

        return new FrameData(bitmap, toneCurve);
    }

    @Override
    public void onPrepare() {
        // Without motionFilter.getMetadata(), setup runs synchronously from the source bitmap, and isPlaying
        // and rendering are not started here.
        if (null == motionFilter.getMetadata()) {
            currentBitmap = sourceBitmap;
            setupAnimation(currentBitmap.getWidth(), sourceBitmap.getHeight(), sourceMat, motionFilter);
            return;
        }

        // Rebuilds the bitmap, mask Mat and filter from the metadata on the current thread; only
        // the view and setup work below is moved to the main looper.
        final PostUploader.ProcessedImages images = PostUploader.getInstance().prepareImages(sourceBitmap, maskBitmap, motionFilter.getMetadata(), Constants.appId, 1.0F);

        currentBitmap = images.getBitmap();

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                float ratio = (float) currentBitmap.getWidth() / (float) currentBitmap.getHeight();
                imageView.setRatio(ratio);
                imageView.setImage(currentBitmap);
                imageView.setFilter(new ImageFilter());
                // Setup uses the prepared Mat and filter, replacing the motionFilter stored by
                // initPreview.
                setupAnimation(currentBitmap.getWidth(), currentBitmap.getHeight(), images.getMat(), images.getFilter());
                isPlaying = true;
                RippleSessionManager.getInstance().setActive(true);
                startRendering();
                logDebug("***** Animation Init Finished " + getThreadId() + " *****");
            }
        });
    }

    /**
     * Triangular weight that is 0 at both ends of the cycle and 1 at its middle: with totalFrames
     * 60, frames 15 and 45 both give 0.5 and frame 30 gives 1. While A and B stay half a cycle
     * apart their weights add up to 1, e.g. 10 and 40 give 1/3 and 2/3. With totalFrames below 2,
     * halfFrames is 0 and the float division gives NaN or infinity rather than throwing.
     */
    public float getBlendRatio(int frameCount) {
        float ratio;
        int halfFrames = totalFrames / 2;

        if (frameCount >= halfFrames) {
            ratio = (float) (totalFrames - (frameCount)) / (float) halfFrames;
        } else {
            ratio = (float) frameCount / (float) halfFrames;
        }

        return ratio;
    }

    /**
     * Any earlier save thread is interrupted and awaited before the shared fields are replaced;
     * setup then runs on the calling thread and a video SaveTask renders through renderNextFrame.
     */
    public void startVideoExport(Bitmap pSourceBitmap, Mat pSourceMat, VideoGPUImageView pImageView, OpenCVMotionFilter pMotionFilter, long duration, Callbacks.IntStringCallback pProgressListener, int pTotalFrames) {

        stopSaveThread();
        sourceBitmap = pSourceBitmap;
        imageView = pImageView;
        progressListener = pProgressListener;
        totalFrames = pTotalFrames;
        forward = true;
        setupAnimation(pSourceBitmap.getWidth(), pSourceBitmap.getHeight(), pSourceMat, pMotionFilter);
        startVideoSaveThread(duration);
    }

    /**
     * Same order as the video export, but setup also prepares the watermark, and the stored
     * frameStep is changed again inside saveGif before encoding.
     */
    public void startGifExport(Bitmap pSourceBitmap, Mat pSourceMat, VideoGPUImageView pImageView, OpenCVMotionFilter pMotionFilter, int pFrameStep, Callbacks.IntStringCallback pProgressListener, int pTotalFrames) {
        stopSaveThread();
        sourceBitmap = pSourceBitmap;
        imageView = pImageView;
        progressListener = pProgressListener;
        totalFrames = pTotalFrames;
        setupAnimationWithSource(pSourceBitmap.getWidth(), pSourceBitmap.getHeight(), pSourceMat, pMotionFilter, true);
        renderFilter.setNeedsRefresh(true);
        frameStep = pFrameStep;
        forward = true;
        startGifSaveThread(frameStep);
    }

    /**
     * Both save loops check the interrupt flag on each pass, so join returns once the current
     * frame is done.
     */
    private void stopSaveThread() {
        if (saveThread != null && saveThread.isAlive()) {
            try {
                saveThread.interrupt();
                saveThread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void startVideoSaveThread(long duration) {
        // The old thread is normally stopped and awaited in stopSaveThread before setup.
        if (saveThread != null && saveThread.isAlive()) {
            try {
                saveThread.interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        saveThread = new Thread(new SaveTask(duration));
        saveThread.start();
    }

    private void startGifSaveThread(final int pFrameStep) {
        if (saveThread != null && saveThread.isAlive()) {
            try {
                saveThread.interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        saveThread = new Thread(new SaveTask(true));
        saveThread.start();
    }

    /**
     * saveVideo renders a new frame only when frameCounter differs from the last one it rendered,
     * so a video export advances only as this is called.
     */
    public void incrementFrameCount() {
        frameCounter++;
    }

    /**
     * Hands out a timestamp in nanoseconds at 30 frames per second, once per frame and only after
     * renderNextFrame marked it rendered; otherwise -1. Milliseconds are truncated in int
     * arithmetic first: counter 1 gives 33 ms, 33,000,000 ns, and counter 45 gives 1,500,000,000
     * ns. frameStates is created only by the video SaveTask constructor.
     */
    public long getFrameTimestamp() {
        long timestamp = -1L;
        if (frameStates.containsKey(frameCounter) && frameStates.get(frameCounter) == 1) {
            timestamp = frameCounter * 1000 / 30 * 1000000L;
            frameStates.put(frameCounter, 2);
        }
        return timestamp;
    }

    /**
     * Builds both positions, hands them to the filter, and marks the current counter rendered only
     * when the filter was set on the view. The previous pair is recycled only after the new one is
     * installed. Indices advance by one even when a frame fails to build.
     */
    private void renderNextFrame() {
        long currentTimeMillis = System.currentTimeMillis();
        FrameData frameA = buildFrame(frameIndexA);
        FrameData frameB = buildFrame(frameIndexB);

        if (frameA != null && frameB != null) {
            float ratioA = getBlendRatio(frameIndexA);
            float ratioB = getBlendRatio(frameIndexB);
            renderFilter.setToneCurves(frameA.pixels, frameB.pixels, ratioA, ratioB);
            renderFilter.setFirstFrameBitmap(frameA.bitmap);
            renderFilter.setSecondFrameBitmap(frameB.bitmap);
            if (usesStillImage()) {
                renderFilter.setWatermarkBitmap(blendMask);
            }

            if ((canAnimate() || RippleSessionManager.getInstance().getBusy()) && imageView != null) {
                if (null != frameStates)
                    frameStates.put(frameCounter, 1);
                imageView.setFilter(renderFilter);
            }

            if (previousFrame != null) {
                BitmapFactoryUtils.recycle(previousFrame.bitmap);
                BitmapFactoryUtils.recycle(previousFrameB.bitmap);
            }

            previousFrame = frameA;
            previousFrameB = frameB;
        }

        advanceIndices(1);
    }

    /**
     * With totalFrames 60: mode 0 moves both up and wraps past 60 to 1; mode 1 moves up until A
     * reaches 30, jumps to A=30 and B=60, then moves down until A reaches 0 and jumps back to A=0,
     * B=30; mode 2 moves both down and wraps at 0 or below to 60.
     */
    private void advanceIndices(int aStep) {
        int step = aStep;
        switch (animationMode) {
            case 0:
                frameIndexA += step;
                frameIndexB += step;
                if (frameIndexA > totalFrames)
                    frameIndexA = 1;
                if (frameIndexB > totalFrames)
                    frameIndexB = 1;
                break;
            case 1:
                if (forward) {
                    frameIndexA += step;
                    frameIndexB += step;
                    if (frameIndexA >= totalFrames / 2) {
                        forward = false;
                        frameIndexA = totalFrames / 2;
                        frameIndexB = totalFrames;
                    }
                } else {
                    frameIndexA -= step;
                    frameIndexB -= step;
                    if (frameIndexA <= 0) {
                        forward = true;
                        frameIndexA = 0;
                        frameIndexB = totalFrames / 2;
                    }
                }
                break;
            case 2:
                frameIndexA -= step;
                frameIndexB -= step;
                if (frameIndexA <= 0) {
                    frameIndexA = totalFrames;
                }
                if (frameIndexB <= 0) {
                    frameIndexB = totalFrames;
                }
                break;
        }
    }

    /**
     * Watermark only for non-premium users while the session reports busy.
     */
    private boolean isWatermarkRequired() {
        return !LoginManager.getInstance().isPremium() && RippleSessionManager.getInstance().getBusy();
    }

    /**
     * GIF counterpart of renderNextFrame: draws the pair offscreen over sourceBitmap and returns
     * the result, advancing by frameStep. When either frame fails it still advances and returns
     * null.
     */
    private Bitmap renderBitmapFrame() {
        FrameData frameA = buildFrame(frameIndexA);
        FrameData frameB = buildFrame(frameIndexB);

        if (frameA == null || frameB == null) {
            advanceIndices(frameStep);
            return null;
        }

        float ratioA = getBlendRatio(frameIndexA);
        float ratioB = getBlendRatio(frameIndexB);
        renderFilter.setToneCurves(frameA.pixels, frameB.pixels, ratioA, ratioB);
        renderFilter.setFirstFrameBitmap(frameA.bitmap);
        renderFilter.setSecondFrameBitmap(frameB.bitmap);
        if (usesStillImage()) {
            renderFilter.setWatermarkBitmap(blendMask);
        }
        Bitmap result = BitmapRenderer.getInstance().processBitmap(renderFilter, sourceBitmap);

        if (previousFrame != null) {
            BitmapFactoryUtils.recycle(previousFrame.bitmap);
            BitmapFactoryUtils.recycle(previousFrameB.bitmap);
        }

        previousFrame = frameA;
        previousFrameB = frameB;

        advanceIndices(frameStep);

        return result;
    }

    public ImageFilter getFilter() {
        return renderFilter;
    }

    public VideoGPUImageView getImageView() {
        return imageView;
    }

    class FrameData {
        Bitmap bitmap;
        float[] pixels;

        FrameData(Bitmap bmp, float[] pix) {
            bitmap = bmp;
            pixels = pix;
        }
    }

    private class SaveTask implements Runnable {
        private long durationMs = 4000L;
        private int lastFrame = -1;
        private boolean isGif;

        /**
         * Runs on the thread that starts the export, so frameStates and frameCounter are reset
         * before the save thread exists.
         */
        SaveTask(long duration) {
            durationMs = duration;
            isGif = false;
            frameStates = new ConcurrentHashMap<>();
            frameCounter = 0;
            frameStates.clear();
        }

        /**
         * The GIF path keeps the default 4000 ms duration and does not create frameStates.
         */
        SaveTask(boolean pIsGif) {
            isGif = pIsGif;
            frameCounter = 0;
        }

        @Override
        public void run() {
            String filePath = null;
            if (isGif)
                filePath = saveGif();
            else
                saveVideo();

            isSaving = false;
            // An interrupted save, as from stopSaveThread, ends without notifying the listener; a
            // video save reports a null path.
            if (Thread.currentThread().isInterrupted())
                return;
            if (null != progressListener)
                progressListener.onStringValue(filePath);
        }

        private String saveGif() {
            logDebug("********* Starting Save Gif *********");
            GifEncoder gifEncoder = new GifEncoder(true);
            File tempGifFile = AppUtils.createTempFileWithSuffix(true, ".gif");
            // Flips the step: a stored 2 becomes 1 and any other value becomes 2, so a requested
            // step of 4 encodes every second frame.
            if (frameStep == 2)
                frameStep = 1;
            else
                frameStep = 2;
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(tempGifFile.getAbsolutePath());
                gifEncoder.start(out, -1, -1);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
            // With the default 4000 ms, isFinished stops at counter 120, since 120*1000/30 is
            // 4000; at step 2 that is 60 encoded frames.
            while (!isFinished(frameCounter) && !Thread.currentThread().isInterrupted()) {
                logDebug("Encoding frame: " + frameCounter + " " + frameIndexA + " " + frameIndexB);
                Bitmap bmp = renderBitmapFrame();
                // A failed frame is logged and skipped; a null bitmap from renderBitmapFrame also
                // lands in this catch.
                try {
                    gifEncoder.addFrame(out, bmp, frameStep * 30);
                    bmp.recycle();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Percent of totalFrames reached, e.g. counter 30 of 60 reports 50.
                progressListener.onIntValue((int) (((float) frameCounter / (float) totalFrames) * 100f));

                frameCounter += frameStep;
            }

            try {
                gifEncoder.finish(out);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            logDebug("********* Ending Save Gif *********");
            return tempGifFile.getAbsolutePath();
        }

        private void saveVideo() {
            logDebug("********* Starting Save Video *********");
            while (!isFinished(frameCounter) && !Thread.currentThread().isInterrupted()) {

                // The loop spins until frameCounter changes, and state 0 marks the frame queued
                // before renderNextFrame can mark it rendered.
                if (lastFrame != frameCounter) {
                    logDebug("Encoding frame: " + frameCounter);

                    lastFrame = frameCounter;
                    frameStates.put(frameCounter, 0);

                    renderNextFrame();

                    progressListener.onIntValue((int) (((float) frameCounter / (float) totalFrames) * 100f));
                }
            }

            logDebug("********* Ending Save Video *********");
        }

        /**
         * Converts the counter to milliseconds at 30 per second with int division, e.g. a 5000 ms
         * duration ends at counter 150.
         */
        public boolean isFinished(int pFrameCounter) {
            long timeStamp = pFrameCounter * 1000 / 30;
            return timeStamp >= durationMs;
        }
    }

    /**
     * The body is empty, so every debug message passed here is dropped.
     */
    private void logDebug(String msg) {
    }
}
