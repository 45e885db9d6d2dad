package com.quatevia.sharkfest.manager;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.quatevia.sharkfest.R;

import java.io.File;

/**
 * This class exists to deal with the frakked upness of taking a snapshot
 * on devices with different user geometries.
 * 
 *
 */
public class FlipletBitmapFactory {

	private Context context;
	
	private int snapshotResourceId;
	
	private String snapshotFilePath;
	
	/**
	 * Negative means the full display width is required.
	 */
	private float widthPercent = -1f;
	
	public FlipletBitmapFactory(Context context) {
		// This constructor decodes the bundled screen drawable; the path constructor leaves
		// context null and decodes only from the file.
		this.snapshotResourceId = R.drawable.screen;
		this.context = context;
	}
	
	public FlipletBitmapFactory(String snapshotFilePath) {
		this.snapshotFilePath = snapshotFilePath;
	}
	
	public Bitmap loadBitmap(float widthPercent) {
		this.widthPercent  = widthPercent;
		
		return this.loadBitmap();
	}
	
	public Bitmap loadBitmap() {
		
		int reqWidth;
		if (widthPercent < 0) {
			reqWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
		} else {
			// Percent of the system display width: 1080 px at 50 gives 540.
			reqWidth = (int)((double)Resources.getSystem().getDisplayMetrics().widthPixels / 100.0 * widthPercent);
		}
		
		// First decode with inJustDecodeBounds=true to check dimensions of image
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// Bounds-only decode fills outWidth and outHeight without allocating pixels.
		options.inJustDecodeBounds = true;
		options.inPreferredConfig = Bitmap.Config.RGB_565;	// use 16 bits per pixel to save memory
		
		String fname = null;
		if (snapshotFilePath != null) {
			fname = new File(snapshotFilePath).getAbsolutePath();
			BitmapFactory.decodeFile(fname, options);
		} else {
			BitmapFactory.decodeResource(context.getResources(), snapshotResourceId, options);
		}
		
		// The height is scaled by the same ratio to keep the aspect: a 2160x3840 image with
		// reqWidth 540 gives 25, so reqHeight 960.
		float percentRatio = (float)reqWidth / (float)options.outWidth * 100;
		
		options.inSampleSize = calculateInSampleSize(options, reqWidth, (int)(options.outHeight * percentRatio / 100));
		options.inJustDecodeBounds = false;
		
		// this will return a bitmap whose size is a good approximation of the required size quickly
		Bitmap resizedBitmap;
		if (snapshotFilePath != null) {
			resizedBitmap = BitmapFactory.decodeFile(fname, options);
		} else {
			resizedBitmap = BitmapFactory.decodeResource(context.getResources(), snapshotResourceId, options);
		}
		
		return resizedBitmap;
	}
	
	private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		
		if (height > reqHeight || width > reqWidth) {
			
			// calculate ratio of image size to desired size
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			
			// choose smallest ratio for inSampleSize to ensure expected result
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		
		return inSampleSize;
	}

}
