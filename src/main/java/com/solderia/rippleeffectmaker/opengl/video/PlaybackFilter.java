/*
 * Plays back video layers by changing the fragment shader to match the number of layers.
 * addVideoItemAsync creates an external texture and SurfaceTexture on the GL thread before adding
 * the layer. removeItem swaps the shader, then reindexes the layers on the GL thread before
 * calling its completion. onOutputSizeChanged latches the newest frame of each video layer.
 */
package com.solderia.rippleeffectmaker.opengl.video;

import android.graphics.SurfaceTexture;

import com.belnetec.AESCryptor;
import com.solderia.rippleeffectmaker.Completion;

public class PlaybackFilter extends MultiTextureFilter {
    public void updateShaders() {
        String str;
        // With 4 or 0 items the shader is left unchanged.
        if (getItemCount() != 4) {
            if (getItemCount() > 0) {
                str = AESCryptor.getShader(28);
                if (getItemCount() == 1) {
                    str = AESCryptor.getShader(22);
                } else if (getItemCount() == 2) {
                    str = AESCryptor.getShader(40);
                } else if (getItemCount() == 3) {
                    str = AESCryptor.getShader(17);
                }
                setShaders("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}", str);
            }
        }
    }

    /**
     * The shader is chosen from the count that remains after removal; slots are compacted and the
     * arrays rewritten on the GL thread before completion.
     */
    public void removeItem(TextureItem textureItem, final Completion completion) {
        getItems().remove(textureItem);
        String fragmentShader = AESCryptor.getShader(28);
        if (getItemCount() == 2) {
            fragmentShader = AESCryptor.getShader(22);
        } else if (getItemCount() == 3) {
            fragmentShader = AESCryptor.getShader(40);
        }
        setShaders("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}", fragmentShader);
        runOnDraw(new Runnable() {
            public void run() {
                reindexItems();
                completion.onComplete();
            }
        });
    }

    public void reindexItems() {
        // Every item must be a VideoItem or the cast throws; each gets slot i again and has its
        // array entries and uniforms refreshed.
        for (int i = 0; i < getItemCount(); i++) {
            VideoItem videoItem = (VideoItem) getItem(i);
            videoItem.index = i;
            videoItem.uniformLocation = textureHandles[i];
            videoItem.textureIndex = textureIndices[i];
            videoItem.textureUnit = textureUnits[i];
            addItemAndRefresh(videoItem);
        }
    }

    public PlaybackFilter() {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}", AESCryptor.getShader(28));
    }

    public boolean addVideoItemAsync(final VideoItem videoItem, final ItemCallback itemCallback) {
        // Runs only for items without a texture. The method returns true right away because the
        // work is queued, not done yet.
        runOnDraw(new Runnable() {
            public void run() {
                if (videoItem.textureId == -1) {
                    videoItem.textureId = recreateExternalTexture(videoItem.textureId);
                    videoItem.surfaceTexture = new SurfaceTexture(videoItem.textureId);
                    addItem(videoItem);
                    // Rewrites the sampler location of each item from its list position.
                    for (int i = 0; i < getItemCount(); i++) {
                        ((VideoItem) getItem(i)).uniformLocation = textureHandles[i];
                    }
                    if (itemCallback != null) {
                        itemCallback.onItemReady(videoItem);
                    }
                }
            }
        });
        return true;
    }

    @Override
    public void onOutputSizeChanged() {
        if (getItems() != null) {
            for (TextureItem textureItem : getItems()) {
                if (textureItem.isVideo()) {
                    ((VideoItem) textureItem).surfaceTexture.updateTexImage();
                }
            }
        }
    }
}
