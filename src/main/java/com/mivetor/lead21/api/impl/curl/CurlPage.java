package com.mivetor.lead21.api.impl.curl;

import android.graphics.Bitmap;

/**
 * The two faces of one page as CurlView draws them. The back face is stored mirrored, as it is
 * seen through the page.
 */
public class CurlPage {

    public static final int SIDE_FRONT = 1;
    public static final int SIDE_BACK = 2;

    Bitmap mTextureFront;
    Bitmap mTextureBack;

    /**
     * The bitmap may be null, which leaves that face empty.
     */
    public void setTexture(Bitmap texture, int side) {
        if ((side & SIDE_FRONT) != 0) {
            mTextureFront = texture;
        }
        if ((side & SIDE_BACK) != 0) {
            mTextureBack = texture;
        }
    }

    /**
     * Face colours tint a page while it curls. CurlView turns pages flat, so they are not drawn.
     */
    public void setColor(int color, int side) {
    }
}
