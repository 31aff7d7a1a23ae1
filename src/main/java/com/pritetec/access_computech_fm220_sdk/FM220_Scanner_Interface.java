package com.pritetec.access_computech_fm220_sdk;

import android.graphics.Bitmap;

/**
 * The app's callback. The SDK calls it on its own capture thread, not on the app's main thread.
 */
public interface FM220_Scanner_Interface {
    /**
     * The end of a capture or an enrollment, successful or not.
     */
    void ScanCompleteFM220(fm220_Capture_Result result);

    /**
     * The end of a live verify, with the match score.
     */
    void ScanMatchFM220(fm220_Capture_Result result);

    /**
     * A progress message and, in preview mode, the latest preview image, which may be null.
     */
    void ScannerProgressFM220(boolean DisplayImage, Bitmap ScanImage, boolean DisplayText, String statusMessage);
}
