/*
 * Abstract base for a drawable sticker that carries its own transform matrix, while subclasses
 * supply the drawing and the intrinsic width and height.
 */
package com.solderia.rippleeffectmaker.view.stickers.text;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public abstract class Sticker2 {

  private Matrix matrix = new Matrix();
  private int currentMode = -1;
  private float scaleX = 1f;
  private float scaleY = 1f;


  private final float[] matrixValues = new float[9];
  private final float[] initialPoints = new float[8];
  private final float[] controllerPoints = new float[2];

  private final float[] bounds = new float[8];

  private final float[] points = new float[8];
  private final RectF bitmapRect = new RectF();
  private final Matrix matrixd = new Matrix();


  @NonNull
  public Matrix getTransform() {
    // Returns the live matrix, so changes made by the caller change this sticker's transform.
    return matrix;
  }

  /**
   * Copies the given values into the sticker's own matrix instead of keeping the caller's object,
   * and returns this for chaining.
   */
  public Sticker2 applyMatrix(@Nullable Matrix matrix) {
    // A null matrix resets the transform to identity
    this.matrix.set(matrix);
    return this;
  }

  public abstract void drawSticker(@NonNull Canvas canvas);

  public abstract int getWidth();

  public abstract int getHeight();


}
