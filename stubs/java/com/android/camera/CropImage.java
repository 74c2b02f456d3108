/*
 * Replacement for the crop library's activity (not served): it loads the source image, crops its
 * centre to the output's aspect, scales it to outputX x outputY and returns it as "data".
 */
package com.android.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.InputStream;

public class CropImage extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        int outputX = request.getIntExtra("outputX", 0);
        int outputY = request.getIntExtra("outputY", 0);
        try (InputStream in = getContentResolver().openInputStream(request.getData())) {
            Bitmap source = BitmapFactory.decodeStream(in);
            int width = source.getWidth();
            int height = source.getHeight();
            if ((long) width * outputY > (long) height * outputX) {
                width = height * outputX / outputY;
            } else {
                height = width * outputY / outputX;
            }
            Bitmap centre = Bitmap.createBitmap(source, (source.getWidth() - width) / 2,
                    (source.getHeight() - height) / 2, width, height);
            setResult(RESULT_OK, new Intent().putExtra("data",
                    Bitmap.createScaledBitmap(centre, outputX, outputY, true)));
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
