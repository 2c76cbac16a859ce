/*
 * An IxsalioActivity subclass whose key and source come from its launch intent; it starts the
 * source on every resume and prints one line per hand each time a store is reported.
 */
package com.ixsalio.example;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.ixsalio.Hand;
import com.ixsalio.IxsalioActivity;
import com.ixsalio.IxsalioStore;
import com.ixsalio.cameramanager.AutoFitTextureView;

/**
 * The library's example app: takes its key and its source (BACK, FRONT, TANGO, PICOFLEXX) from
 * its launch intent, starts that source when it resumes and prints what each store holds.
 */
public class ExampleActivity extends IxsalioActivity {

    public static final String EXTRA_KEY = "key";
    public static final String EXTRA_SOURCE = "source";

    private AutoFitTextureView textureView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view exists before super.onCreate, so a getAutoFitTextView call made during it gets
        // the view rather than null.
        textureView = new AutoFitTextureView(this);
        super.onCreate(savedInstanceState);
        setContentView(textureView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        String source = getIntent().getStringExtra(EXTRA_SOURCE);
        // A missing source falls back to BACK; a name outside CAMERA_INDEX throws
        // IllegalArgumentException from valueOf.
        startCamera(CAMERA_INDEX.valueOf(source == null ? "BACK" : source));
    }

    @Override
    protected String getIxsalioKey() {
        // Null when the intent carries no key.
        return getIntent().getStringExtra(EXTRA_KEY);
    }

    @Override
    public AutoFitTextureView getAutoFitTextView() {
        return textureView;
    }

    @Override
    protected void onIxsalioStoreUpdated(IxsalioStore store) {
        // The loop drains every hand the store holds, so a store with no hands prints nothing.
        while (store.hasNextHand()) {
            Hand hand = store.getNextHand();
            System.out.println("frame " + store.getFrameNumber() + ": " + store.getFlagText()
                    + ", hand box " + hand.getBoundingBox().toShortString()
                    + ", palm centre " + hand.getPalmCenter()
                    + ", gesture '" + hand.getContiniousGestureText() + "'"
                    + ", class '" + hand.getManoClassText() + "'"
                    + ", background " + store.getCurrentBackground());
        }
    }

    @Override
    protected void onTangoFrameAvailable(Bitmap bitmap) {
        System.out.println("Tango colour frame " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }
}
