/*
 * Supplies a handle that bundles a SurfaceTexture, a release step and a long timestamp.
 */
package texture;

import android.graphics.SurfaceTexture;

/**
 * 纹理提供者
 */
public interface TextureProvider {

    TextureHandle getTextureHandle();

    interface TextureHandle {

        //获取纹理
        SurfaceTexture getSurfaceTexture();

        //释放纹理
        void release();

        long getTimestampNs();

    }

}
