/*
 * Lets the user supply a picture from the gallery or the camera, crops it to 226 by 226, shrinks
 * it as JPEG and passes the saved path to native code through onImageSaved. A single shared
 * instance from getInstance holds the state, with file as the current scratch or output file,
 * deleted before each new launch. openPhoto or openCamera starts the first activity. Its result,
 * matched by request code in onActivityResult, launches the crop, and the crop's result is stored
 * and reported. init must run first, because getOutputMediaFile reads the package name from the
 * activity it keeps.
 */
package com.brarirex.qztx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import com.android.camera.CropImageIntentBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.cocos2dx.lib.Cocos2dxHelper;

public class ImagePicker implements PreferenceManager.OnActivityResultListener {

	private String TAG = "ImagePicker";
	private Uri photoUri = null;
	private static ImagePicker instance;
	private static Activity activity;
	private static String IMAGE_FILE_LOCATION;
	private File file = null;
	private static final int NONE = 0;
	private static final int SELECT_PIC_BY_TACK_PHOTO = 15535;
	private static final int SELECT_PIC_BY_PICK_PHOTO = 15536;
	private static final int PHOTO_RESOULT_PICK = 15537;
	public static final String IMAGE_UNSPECIFIED = "image/*";
	/**
	 * Implemented in native code; it receives the saved file's path, or an empty string when
	 * nothing could be saved.
	 */
	public native static void onImageSaved(String resultPath);

	public static ImagePicker getInstance() {
		if (instance == null) {
			instance = new ImagePicker();
		}
		return instance;
	}

	public void init(Activity act){
		activity=act;
	}

	public static void openPhoto() {
		// A file left from an earlier capture or crop is removed before a new pick starts.
		if(getInstance().file!=null){
			getInstance().file.delete();
			getInstance().file=null;
		}
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
		intent.putExtra("return-data", false);
		Cocos2dxHelper.getActivity().startActivityForResult(intent,
				SELECT_PIC_BY_PICK_PHOTO);
	}

	public static void openCamera() {
		if(getInstance().file!=null){
			getInstance().file.delete();
			getInstance().file=null;
		}
		// The file is named after the current time in milliseconds at the root of external
		// storage, and the camera writes its picture straight into it through EXTRA_OUTPUT.
		IMAGE_FILE_LOCATION = Environment.getExternalStorageDirectory()+"/"
				+System.currentTimeMillis()+ ".jpg";
		getInstance().file = new File(IMAGE_FILE_LOCATION);
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		cameraIntent.putExtra("return-data", false);
		cameraIntent.putExtra("outputFormat",
				Bitmap.CompressFormat.JPEG.toString());
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(getInstance().file));
		Cocos2dxHelper.getActivity().startActivityForResult(cameraIntent, SELECT_PIC_BY_TACK_PHOTO);
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		// NONE is 0, the same value as Activity.RESULT_CANCELED, so a cancelled step is ignored
		// and false is returned.
		if (resultCode == NONE)
			return false;
		System.out.println("img onActRes"+requestCode);
		switch (requestCode) {
		case SELECT_PIC_BY_TACK_PHOTO:
			System.out.println("CASE SELECT_PIC_BY_TACK_PHOTO");
			if(file!=null){
				Uri uri = Uri.fromFile(file);
				// Source and output are the same file, so the crop overwrites the captured
				// picture.
				cropImageHelper(uri,226,226,Uri.fromFile(file),PHOTO_RESOULT_PICK);
			}
			break;
		case SELECT_PIC_BY_PICK_PHOTO:
			System.out.println("CASE SELECT_PIC_BY_PICK_PHOTO");
			photoUri = data.getData();
			System.out.println("CASE SELECT_PIC_BY_PICK_PHOTO"+photoUri);
			// The crop writes to a scratch file of its own, as for a capture, so the picked photo stays.
			file = new File(Environment.getExternalStorageDirectory()+"/"+System.currentTimeMillis()+".jpg");
			cropImageHelper(photoUri,226,226,Uri.fromFile(file),PHOTO_RESOULT_PICK);
			break;
		case PHOTO_RESOULT_PICK:
			System.out.println("CASE PHOTO_RESOULT_PICK");
		    try {
		        // The crop returns its bitmap in the "data" extra. When there are no extras, or the
		        // image can't be saved, native code gets "" as the path.
		        Bundle bundle = data.getExtras();
				if (bundle != null) {
					Bitmap photo = bundle.getParcelable("data");
					String resultPath = storeImage(photo);
					if(!photo.isRecycled()){
						photo.recycle();
					}
					Log.d("lx_ImagePicker__java", "lx__java__callback11"+resultPath);
					onImageSaved(resultPath);
				}else{
					onImageSaved("");
				}
		    } catch (Exception e) {
		            e.printStackTrace();
		            onImageSaved("");
		    }
			break;
		}
		return true;
	}

	private void cropImageHelper(Uri uri,int contentWidth,int contentHeight,Uri outputpath,final int resultcode){
		final CropImageIntentBuilder cropImage = new CropImageIntentBuilder(contentWidth, contentHeight, outputpath);
		cropImage.setOutlineColor(0xFF03A9F4);
		cropImage.setSourceImage(uri);
		final Context mContext= Cocos2dxHelper.getActivity();
		// new Handler() posts to the calling thread's looper, and the crop activity starts 300 ms
		// later with resultcode as its request code.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Cocos2dxHelper.getActivity().startActivityForResult(cropImage.getIntent(mContext), resultcode);
			}
		},300);

	}

	private String storeImage(Bitmap image) {
		// At this point file is the crop's output, so it is deleted before the result is written
		// to a new file under the app's Files folder.
		if(getInstance().file!=null){
			getInstance().file.delete();
			getInstance().file=null;
		}
		file = getOutputMediaFile();
		if (file == null) {
			Log.d(TAG,
					"lx_____Error creating media file, check storage permissions: ");
			return "";
		}
		compressBitmap(image,file);
		return file.getPath();
	}

	/**
	 * Recycles image itself, which is why onActivityResult checks isRecycled before recycling
	 * again.
	 */
	public static void compressBitmap(Bitmap image,File file) {
		int bytesize = 1024;
		int imagesize=(image.getWidth() * image.getHeight())/bytesize;
		int mb = 40;
		ByteArrayOutputStream stream;
		stream = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 90, stream);
		int quality =90;
		// lower the JPEG quality until the encoded size is at most 40 KB
		while(stream.toByteArray().length / bytesize >mb){
			stream.reset();
			image.compress(Bitmap.CompressFormat.JPEG, quality, stream);
			quality-=10;
		}
		image.recycle();
		// The shrunken bytes are decoded back into a bitmap, and that bitmap is what gets written
		// to file at quality 100.
		Bitmap bitmapnew=BitmapFactory.decodeStream(new ByteArrayInputStream(stream.toByteArray()),null, null);
		Log.d("lx_____bitmap:compress", "压缩后:" + (bitmapnew.getWidth() * bitmapnew.getHeight()) / bytesize +"");
		Log.d("lx_____bitmap:compress", "压缩后:" + stream.toByteArray().length / bytesize +"");
		try {
			FileOutputStream fos = new FileOutputStream(file);
			if (bitmapnew != null) {
				bitmapnew.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		bitmapnew.recycle();
	}

	private File getOutputMediaFile() {
		File mediaStorageDir = new File(
				Environment.getExternalStorageDirectory() + "/Android/data/"
						+ activity.getApplicationContext()
								.getPackageName() + "/Files");
		// Returns null when the folder can't be created, and storeImage then reports an empty
		// path.
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				return null;
			}
		}
		// The name goes only to the minute, so two saves in the same minute get the same path, and
		// the later one overwrites the earlier.
		String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmm")
				.format(new Date());
		File mediaFile;
		String mImageName = "MI_" + timeStamp + ".jpg";
		mediaFile = new File(mediaStorageDir.getPath() + File.separator
				+ mImageName);
		return mediaFile;
	}

}
