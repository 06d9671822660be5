package com.solderia.rippleeffectmaker.opengl.filter;

/**
 * Levels (input black, gamma, input white, output black, output white; 0..1 apart from gamma)
 * and a colour balance per channel (red, green, blue).
 */
public class ColorBalanceFilter extends UniformFilter {
    public ColorBalanceFilter() {
        super(ShaderIndex.LEVELS);
        setLevels(0f, 1f, 1f, 0f, 1f);
        setBalance(0f, 0f, 0f);
    }

    public void setLevels(float minInput, float gamma, float maxInput, float minOutput, float maxOutput) {
        setUniform("levelMinimum", minInput, minInput, minInput);
        setUniform("levelMiddle", gamma, gamma, gamma);
        setUniform("levelMaximum", maxInput, maxInput, maxInput);
        setUniform("minOutput", minOutput, minOutput, minOutput);
        setUniform("maxOutput", maxOutput, maxOutput, maxOutput);
    }

    public void setBalance(float red, float green, float blue) {
        setUniform("balance", red, green, blue);
    }
}
