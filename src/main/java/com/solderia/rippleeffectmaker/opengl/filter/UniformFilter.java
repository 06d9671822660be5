package com.solderia.rippleeffectmaker.opengl.filter;

import android.opengl.GLES20;

import com.belnetec.AESCryptor;
import com.solderia.rippleeffectmaker.opengl.ImageFilter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A one-input filter from the hidden shader table whose settings are float uniforms. Values are
 * kept by name and sent at every draw, so they survive a program rebuild.
 */
public class UniformFilter extends ImageFilter {
    private final Map<String, float[]> values = new LinkedHashMap<>();
    private final Map<String, Integer> locations = new LinkedHashMap<>();

    protected UniformFilter(int shaderIndex) {
        super();
        this.fragmentShader = AESCryptor.getShader(shaderIndex);
    }

    protected void setUniform(String name, float... value) {
        synchronized (values) {
            values.put(name, value.clone());
        }
    }

    @Override
    public void initProgram() {
        super.initProgram();
        locations.clear();
    }

    @Override
    protected void onPreDraw() {
        super.onPreDraw();
        synchronized (values) {
            for (Map.Entry<String, float[]> entry : values.entrySet()) {
                Integer location = locations.get(entry.getKey());
                if (location == null) {
                    location = GLES20.glGetUniformLocation(getProgram(), entry.getKey());
                    locations.put(entry.getKey(), location);
                }
                float[] v = entry.getValue();
                if (v.length == 1) GLES20.glUniform1f(location, v[0]);
                else if (v.length == 2) GLES20.glUniform2f(location, v[0], v[1]);
                else if (v.length == 3) GLES20.glUniform3f(location, v[0], v[1], v[2]);
                else if (v.length == 4) GLES20.glUniform4f(location, v[0], v[1], v[2], v[3]);
            }
        }
    }
}
