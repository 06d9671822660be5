/*
 * Wraps one OpenGL ES 2.0 shader program that draws a texture onto a four-vertex triangle strip.
 * Its life runs: construct with shader sources, init on the GL thread to compile and look up
 * locations, draw or drawScaled each frame, and destroy to delete the program. Uniform setters may
 * be called from any thread: they queue Runnables that the draw calls run under the GL context
 * after glUseProgram, so values land in this program. Subclasses extend it through initProgram,
 * onInitialized, onPreDraw and onDestroy, which run at fixed points in those calls.
 */
package com.solderia.rippleeffectmaker.opengl;

import android.graphics.PointF;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;

public class ImageFilter implements Cloneable {
    protected int program;

    protected int inputTextureUniform;
    protected int texCoordAttrib;
    protected int positionAttrib;
    protected int outputWidth;
    protected int outputHeight;
    protected boolean initialized;
    protected String fragmentShader;
    private float intensity = 1;
    private float firstParam = 0f;
    private float secondParam = 0f;


    /**
     * Queue of GL calls waiting for the next draw, guarded by synchronizing on the list itself
     * because setters and draws run on different threads.
     */
    private LinkedList<Runnable> runOnDraw = new LinkedList<>();


    private String vertexShader;

    /**
     * Instantiates a new ImageFilter with default vertex shader
     */
    public ImageFilter() {
        this(
                "attribute vec4 position;\n" +
                        "attribute vec4 inputTextureCoordinate;\n" +
                        "varying vec2 textureCoordinate;\n" +
                        " \n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_Position = position;\n" +
                        "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                        "}",
                "varying highp vec2 textureCoordinate;\n" +
                        " \n" +
                        "uniform sampler2D inputImageTexture;\n" +
                        " \n" +
                        "void main()\n" +
                        "{\n" +
                        "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                        "}");
    }


    /**
     * Instantiates a new ImageFilter with custom vertex and fragment shader
     *
     * @param vertexShader   Vertex shader source
     * @param fragmentShader Fragment shader source
     */
    public ImageFilter(final String vertexShader, final String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }


    /**
     * Drops any queued uniform updates, since their locations belong to the old program, and
     * clears initialized so draws return early until init runs again with the new sources.
     */
    public void setShaders(String vs, String fs) {
        runOnDraw = new LinkedList<>();
        vertexShader = vs;
        fragmentShader = fs;

        initialized = false;
    }

    @Override
    public Object clone() {
        // The copy is shallow: it shares the program id, locations and shader sources, so
        // destroying one deletes the program the other still draws with.
        try {
            // The copy gets its own queue, so updates queued on one never run in the other's draw.
            ImageFilter copy = (ImageFilter) super.clone();
            copy.runOnDraw = new LinkedList<>();
            return copy;

        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * initProgram runs first so the onInitialized hook can already use the locations it found.
     */
    public final void init() {
        initProgram();
        initialized = true;
        onInitialized();
    }

    public void setIntensity(float intensity, float z) {
        this.intensity = intensity;
    }

    public void setOffset(float firstParam, float secondParam) {
        this.firstParam = firstParam;
        this.secondParam = secondParam;
    }


    /**
     * Compiles and links both shaders through GlHelper and looks up the three names the default
     * shaders use; GL returns -1 for a name absent from the sources. Subclasses that override it
     * call super first, as MultiTextureFilter does.
     */
    public void initProgram() {
        program = GlHelper.loadProgram(vertexShader, fragmentShader);

        positionAttrib = GLES20.glGetAttribLocation(program, "position");
        inputTextureUniform = GLES20.glGetUniformLocation(program, "inputImageTexture");
        texCoordAttrib = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");

        initialized = true;

    }


    public void onInit() {
    }


    public void onInitialized() {
    }

    /**
     * Destroy
     */
    public final void destroy() {
        // initialized is cleared first so a draw after destroy returns early instead of drawing.
        initialized = false;

        GLES20.glDeleteProgram(program);
        onDestroy();
    }

    public void onDestroy() {
    }


    public void setOutputSize(final int widthFilter, final int heightFilter) {
        outputWidth = widthFilter;
        outputHeight = heightFilter;
    }

    public void onOutputSizeChanged() {
    }


    /**
     * Draws like draw but transforms vertex positions on the CPU first: each coordinate is
     * multiplied by intensity, divided by scalex (even index, x) or scaley (odd index, y) when
     * scale is true, then shifted by dx or dy. For x = 1 with intensity 0.5, scalex 2 and dx 0.1,
     * the result is 1 * 0.5 / 2 + 0.1 = 0.35.
     */
    public void drawScaled(final int textureId, final FloatBuffer cubeBuffer,
                           final FloatBuffer textureBuffer, float intensity, float z, float dx, float dy, float scalex, float scaley, Boolean scale) {
        GLES20.glUseProgram(program);
        // Queued updates run after glUseProgram so they target this program, and before the
        // initialized check, so the queue drains even while uninitialized.
        runPendingTasks();
        if (!initialized) {
            return;
        }
        // Eight floats are four vertices of x,y; cubeBuffer needs at least that many or get throws
        // BufferUnderflowException.
        float[] cubeScaled = new float[8];

        cubeBuffer.position(0);
        cubeBuffer.get(cubeScaled);


        for (int i = 0; i < cubeScaled.length; i++) {
            cubeScaled[i] = cubeScaled[i] * intensity;
            if (scale) {
                if ((i) % 2 == 0) {
                    cubeScaled[i] = cubeScaled[i] / scalex;

                } else {
                    cubeScaled[i] = cubeScaled[i] / scaley;

                }
            }

            if ((i) % 2 == 0) {
                cubeScaled[i] = cubeScaled[i] + dx;
            } else {
                cubeScaled[i] = cubeScaled[i] + dy;
            }
        }


        // GL reads vertex data from native memory, so the scaled copy goes into a direct buffer in
        // native byte order; a new one is allocated on every call.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(cubeScaled.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
        floatBuffer.put(cubeScaled).position(0);

        GLES20.glVertexAttribPointer(positionAttrib, 2, GLES20.GL_FLOAT, false, 0, floatBuffer);
        GLES20.glEnableVertexAttribArray(positionAttrib);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(texCoordAttrib);
        // A textureId of -1 skips binding the texture and setting the sampler uniform.
        if (textureId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(inputTextureUniform, 0);
        }
        // Runs after the main texture is bound and before the draw call, the point where
        // subclasses bind extra textures and attributes.
        onPreDraw();


        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionAttrib);
        GLES20.glDisableVertexAttribArray(texCoordAttrib);
        // Attribute arrays and the active unit's binding are cleared after each draw, so later
        // draws start from a known state.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Same sequence as drawScaled, but cubeBuffer goes straight to GL without a copy, so its
     * positions are used unchanged.
     */
    public void draw(final int textureId, final FloatBuffer cubeBuffer,
                     final FloatBuffer textureBuffer) {
        GLES20.glUseProgram(program);
        runPendingTasks();
        if (!initialized) {
            return;
        }

        cubeBuffer.position(0);
        GLES20.glVertexAttribPointer(positionAttrib, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(positionAttrib);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(texCoordAttrib);
        if (textureId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(inputTextureUniform, 0);
        }
        onPreDraw();


        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionAttrib);
        GLES20.glDisableVertexAttribArray(texCoordAttrib);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }


    protected void onPreDraw() {

    }

    /**
     * Each task is removed before it runs; if one throws, the exception is swallowed and the loop
     * stops, leaving the rest queued for the next draw.
     */
    protected void runPendingTasks() {

        try {
            synchronized (runOnDraw) {
                while (!runOnDraw.isEmpty()) {
                    runOnDraw.removeFirst().run();
                }
            }
        } catch (Exception ignored) {

        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public int getOutputWidth() {
        return outputWidth;
    }

    public int getOutputHeight() {
        return outputHeight;
    }


    public int getProgram() {
        return program;
    }


    protected void setInteger(final int location, final int intValue) {
        runOnDraw(new Runnable() {
            public void run() {
                GLES20.glUniform1i(location, intValue);
            }
        });
    }

    public void setFloat(final int location, final float floatValue) {
        runOnDraw(new Runnable() {
            public void run() {
                GLES20.glUniform1f(location, floatValue);
            }
        });
    }

    /**
     * The array is wrapped when the task runs, not when it is queued, so changes made to it before
     * the next draw are what GL receives; the same holds for setFloatArray, setPoint and
     * setMatrix4.
     */
    protected void setFloatVec3(final int location, final float[] floatArray) {
        runOnDraw(new Runnable() {
            public void run() {
                GLES20.glUniform3fv(location, 1, FloatBuffer.wrap(floatArray));
            }
        });
    }


    /**
     * Uploads arrayValue.length floats to a float-array uniform starting at location.
     */
    protected void setFloatArray(final int location, final float[] arrayValue) {
        runOnDraw(new Runnable() {
            public void run() {
                GLES20.glUniform1fv(location, arrayValue.length, FloatBuffer.wrap(arrayValue));
            }
        });
    }

    protected void setPoint(final int location, final PointF point) {
        runOnDraw(new Runnable() {
            public void run() {
                float[] vec2 = new float[2];
                vec2[0] = point.x;
                vec2[1] = point.y;
                GLES20.glUniform2fv(location, 1, vec2, 0);
            }
        });
    }


    protected void setMatrix4(final int location, final float[] matrix4fv) {
        runOnDraw(new Runnable() {
            public void run() {
                GLES20.glUniformMatrix4fv(location, 1, false, matrix4fv, 0);
            }
        });
    }


    /**
     * Tasks are appended, so queued updates run in the order they were set, and a later value for
     * the same location overrides an earlier one at draw time.
     */
    protected void runOnDraw(final Runnable runnable) {
        synchronized (runOnDraw) {
            runOnDraw.addLast(runnable);
        }
    }

    public String getFragmentShader() {
        return fragmentShader;
    }

}
