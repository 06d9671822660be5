package com.solderia.rippleeffectmaker.opengl.filter;

import com.belnetec.AESCryptor;

/**
 * The whole video, unmasked and unblended, placed as in FilterPreset: shown while the user moves
 * the video (pan mode).
 */
public class VideoGpuFilter extends FilterPreset {
    public VideoGpuFilter() {
        super(AESCryptor.getShader(ShaderIndex.VIDEO_PASS));
    }
}
