/*
 * Replacement for the crop library's intent builder (not served): it targets the CropImage
 * stand-in with the source image and the output size.
 */
package com.android.camera;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

public class CropImageIntentBuilder {
    private final int outputX;
    private final int outputY;
    private final Uri saveUri;
    private Uri sourceImage;
    private int outlineColor;

    public CropImageIntentBuilder(int outputX, int outputY, Uri saveUri) {
        this.outputX = outputX;
        this.outputY = outputY;
        this.saveUri = saveUri;
    }

    public CropImageIntentBuilder setOutlineColor(int color) {
        outlineColor = color;
        return this;
    }

    public CropImageIntentBuilder setSourceImage(Uri source) {
        sourceImage = source;
        return this;
    }

    public Intent getIntent(Context context) {
        return new Intent(context, CropImage.class).setData(sourceImage)
                .putExtra("outputX", outputX).putExtra("outputY", outputY)
                .putExtra(MediaStore.EXTRA_OUTPUT, saveUri).putExtra("outlineColor", outlineColor);
    }
}
