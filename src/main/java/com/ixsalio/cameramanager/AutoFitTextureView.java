package com.ixsalio.cameramanager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * The app's camera preview. IxsalioActivity stretches it to the display and Camera2 draws the
 * camera's frames into its surface.
 */
public class AutoFitTextureView extends TextureView {

    public AutoFitTextureView(Context context) {
        super(context);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
