/*
 * Holds one thumb's value, its min and max flags and its display text; toString prints the text
 * and the flags only.
 */
package com.solderia.rippleeffectmaker.view;

class RangeSeekBarState {
    public float value;
    public boolean isMin;
    public boolean isMax;
    public String text;

    @Override
    public String toString() {
        return "indicatorText: " + this.text +
                " ,isMin: " + this.isMin +
                " ,isMax: " + this.isMax;
    }
}
