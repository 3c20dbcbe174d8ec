/*
 * Builds Bitmap thumbnails for ThumbnailItem entries. Video frames come from ThumbnailUtils and
 * documents are decoded from item.imagePath. For stacks (hasMultipleItems) the item's picture is
 * drawn into an inset rectangle over a multi-item background drawable. Single items use the
 * picture itself, falling back to a simple background drawable when decoding yields null. Every
 * result that gets drawn on passes through convertToMutable or copy(..., true) first, because a
 * Canvas only wraps mutable bitmaps. The overloads with a boolean also draw a play icon and a "new
 * content" badge.
 */
package com.nordenia.stencil.lib.ui.util.bitmaps.util;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.resource.ThumbnailItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class ThumbnailGeneratorUtils 
{
	
	private ThumbnailGeneratorUtils() {}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static Bitmap getVideoBitmap(Resources res, ThumbnailItem item) {

		Bitmap bitmap;

		// Only the vertical inset applies here, because percent resolves to 0.00 inside this
		// branch. Example: a 200x100 background gets the frame in rect (0,15,200,85).
		if(item.hasMultipleItems) {
			//con múltiples Items (pilas de items (carruseles) no se muestra el play)
			bitmap = convertToMutable(BitmapFactory.decodeResource(res, R.drawable.ic_video_bg_multi));

			Canvas canvas = new Canvas(bitmap);
			final Bitmap mainThumbnail = ThumbnailUtils.createVideoThumbnail(item.imagePath, MediaStore.Images.Thumbnails.MINI_KIND);

			if (mainThumbnail != null)
			{
				final int w = bitmap.getWidth();
				final int h = bitmap.getHeight();
				final double percent = (item.hasMultipleItems) ? 0.00 : 0.18;
				int wPercent = (int) (w * percent);
				int hPercent = (int) (h * 0.15);

				int LEFT = wPercent;
				int TOP = hPercent;
				int RIGHT = w - wPercent;
				int BOTTOM = h - hPercent;

				Rect rect = new Rect(LEFT, TOP, RIGHT, BOTTOM);
				canvas.drawBitmap(mainThumbnail, null, rect, null);
			}

		}
		else
		{
			//sin items a la vista, solo el primero (en caso de vista general de stencils)
			bitmap = ThumbnailUtils.createVideoThumbnail(item.imagePath, MediaStore.Images.Thumbnails.MINI_KIND);
			if (bitmap == null) {
				// decodeResource may return an immutable bitmap, so a mutable RGB_565 copy is
				// taken.
				bitmap = BitmapFactory.decodeResource(res, R.drawable.ic_video_bg_simple).copy(Bitmap.Config.RGB_565, true);
			}else{

				bitmap = convertToMutable(bitmap);

			}

		}

		return bitmap;
	}

	public static Bitmap getDocumentBitmap(Resources res, ThumbnailItem item) {
		Bitmap bitmap;
		BitmapFactory.Options options = new BitmapFactory.Options();

		// RGB_565 stores 2 bytes per pixel instead of 4, halving decode memory; dithering softens
		// the reduced colour depth.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inDither = true;

		if (item.hasMultipleItems){
			bitmap = convertToMutable(BitmapFactory.decodeResource(res, R.drawable.stencil__document_bg_multi));
			Canvas canvas = new Canvas(bitmap);
			final Bitmap mainThumbnail = BitmapFactory.decodeFile(item.imagePath, options);

			if (mainThumbnail != null)
			{

				final int tw = mainThumbnail.getWidth();
				final int th = mainThumbnail.getHeight();
				final int w = bitmap.getWidth();
				final int h = bitmap.getHeight();

				final double percent = (item.hasMultipleItems) ? 0.10 : 0.18;

				// Background-to-thumbnail width ratio pushes landscape or square pictures further
				// down. Example: w=300, h=400, tw=600, th=400 gives hPercent 40, ratio 0.5, TOP 60
				// and BOTTOM 280, so rect (30,60,270,280). A portrait picture gets TOP 40 and
				// BOTTOM 320.
				float tumbRatio = (float) w / (float)tw;
				int wPercent = (int) (w * percent);
				int hPercent = (int) (h * percent);

				int LEFT = wPercent;
				int RIGHT = w - wPercent;
				int TOP = th > tw ? hPercent : (int) (hPercent + (hPercent * tumbRatio))  ;
				int BOTTOM = th > tw ? h - (TOP * 2) : h - (TOP * 2);

				Rect rect = new Rect(LEFT, TOP, RIGHT, BOTTOM);
				canvas.drawBitmap(mainThumbnail, null, rect, null);
			}

		}else {
			bitmap = BitmapFactory.decodeFile(item.imagePath, options);
			if (bitmap == null) {
				bitmap = BitmapFactory.decodeResource(res, R.drawable.stencil__document_bg_simple);
			}
			bitmap = convertToMutable(bitmap);
		}

		return bitmap;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static Bitmap getVideoBitmap(Resources res, ThumbnailItem item, boolean requireIndicator) {

		Bitmap mainBitmap;
		Canvas canvas;

		// Portrait frames get an extra w/4 inset on each side. Example: w=200, h=100 with a 90x160
		// frame gives rect (50,13,150,94). A landscape frame gives (0,13,200,87).
		if (item.hasMultipleItems) {
			mainBitmap = convertToMutable(BitmapFactory.decodeResource(res, R.drawable.ic_video_bg_multi));

			canvas = new Canvas(mainBitmap);
			final Bitmap mainThumbnail = ThumbnailUtils.createVideoThumbnail(item.imagePath, MediaStore.Images.Thumbnails.MINI_KIND);

			if (mainThumbnail != null)
			{
				final int tw = mainThumbnail.getWidth();
				final int th = mainThumbnail.getHeight();
				final int w = mainBitmap.getWidth();
				final int h = mainBitmap.getHeight();

				final double percent = (item.hasMultipleItems) ? 0.00 : 0.18;


				float tumbRatio = (float) h / (float)th;
				int wPercent = (int) (w * percent);
				int hPercent = (int) (h * 0.13);

				int LEFT = (tw > th) ? wPercent :  wPercent + w/4 ;
				int RIGHT = (tw > th) ? w - (LEFT ) :  w -  (LEFT );
				int TOP = hPercent ;
				int BOTTOM = (th > tw) ? h - ( TOP/2 ) : h - TOP ;

				Rect rect = new Rect(LEFT, TOP, RIGHT, BOTTOM);
				canvas.drawBitmap(mainThumbnail, null, rect, null);
			}
		}
		else {
			//sin items a la vista, solo el primero (en caso de vista general de stencils)
			mainBitmap = ThumbnailUtils.createVideoThumbnail(item.imagePath, MediaStore.Images.Thumbnails.MINI_KIND);

			if (mainBitmap == null) {
				mainBitmap = BitmapFactory.decodeResource(res, R.drawable.ic_video_bg_simple).copy(Bitmap.Config.RGB_565, true);
			} else {
				mainBitmap = convertToMutable(mainBitmap);
			}

			// Both branches must leave a canvas on mainBitmap, because the badge block below draws
			// through it.
			canvas = new Canvas(mainBitmap);


			if (item.hasPlayImage)
			{
				//mostrar el icono del play (triangulo)
				final Bitmap playImage = BitmapFactory.decodeResource(res, R.drawable.ic_video_play);

				// Centres the play icon. Example: a 320x240 thumbnail and a 64x64 icon give left
				// 128 and top 88.
				int left = (mainBitmap.getWidth() - playImage.getWidth()) / 2;
				int top = (mainBitmap.getHeight() - playImage.getHeight()) / 2;

				canvas.drawBitmap(playImage, left, top, null);
				// The icon's pixels are already on the canvas, so its memory is freed at once.
				playImage.recycle();


			}

		}

		if(item.hasUnreadedItems)
		{
			final Bitmap newIndicator = BitmapFactory.decodeResource(res, R.drawable.ic_gen_new_content);
			// The badge is enlarged by 20 px in each dimension and aligned to the right edge.
			// Stacks shift it down 15 px; single items keep it at the top.
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(newIndicator, newIndicator.getWidth()+20, newIndicator.getHeight()+20, true);
			if (item.hasMultipleItems) {
				canvas.drawBitmap(scaledBitmap, mainBitmap.getWidth() - scaledBitmap.getWidth(), 15, null);
			}else{
				canvas.drawBitmap(scaledBitmap, mainBitmap.getWidth() - scaledBitmap.getWidth(), 0, null);
			}


			newIndicator.recycle();
		}

		return mainBitmap;
	}

	/**
	 * Unlike the two-argument version, default decode options are used. Single documents are
	 * normalised to a fixed 420x350 or 350x420 canvas.
	 */
	public static Bitmap getDocumentBitmap(Resources res, ThumbnailItem item, boolean requireIndicator) {
		Bitmap mainBitmap;
		BitmapFactory.Options options = new BitmapFactory.Options();
		Canvas canvas ;

		if (item.hasMultipleItems){
			mainBitmap = convertToMutable(BitmapFactory.decodeResource(res, R.drawable.stencil__document_bg_multi));
			canvas = new Canvas(mainBitmap);
			final Bitmap mainThumbnail = BitmapFactory.decodeFile(item.imagePath, options);

			if (mainThumbnail != null) {

				final int tw = mainThumbnail.getWidth();
				final int th = mainThumbnail.getHeight();
				final int w = mainBitmap.getWidth();
				final int h = mainBitmap.getHeight();

				final double percent = (item.hasMultipleItems) ? 0.10 : 0.18;

				float tumbRatio = (float) w / (float)tw;
				int wPercent = (int) (w * percent);
				int hPercent = (int) (h * percent);

				int LEFT = wPercent;
				int RIGHT = w - wPercent;
				// Portrait pictures start at a third of the inset and lose four times that at the
				// bottom. Example: h=400 gives hPercent 40, TOP 13 and BOTTOM 348.
				int TOP = th > tw ? (hPercent / 3) : (int) (hPercent + (hPercent * tumbRatio))  ;
				int BOTTOM = th > tw ? h - ( TOP * 4 ) : h - (TOP *2) ;

				Rect rect = new Rect(LEFT, TOP, RIGHT, BOTTOM);
				canvas.drawBitmap(mainThumbnail, null, rect, null);
			}


		}else {
			mainBitmap = BitmapFactory.decodeFile(item.imagePath, options);
			if (mainBitmap == null) {
				mainBitmap = BitmapFactory.decodeResource(res, R.drawable.stencil__document_bg_simple);
			}
			int w = mainBitmap.getWidth();
			int h = mainBitmap.getHeight();
            // Landscape or square images get the 420x350 box; portrait images get 350x420.
            if (w >= h) {
				mainBitmap = getScaledBitmapPaint(mainBitmap, 420, 350);
            }else{
				mainBitmap = getScaledBitmapPaint(mainBitmap,350,420);
            }

			mainBitmap = convertToMutable(mainBitmap);
			canvas = new Canvas(mainBitmap);

		}

		if(item.hasUnreadedItems)
		{
			final Bitmap newIndicator = BitmapFactory.decodeResource(res, R.drawable.ic_gen_new_content);
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(newIndicator, newIndicator.getWidth()+20, newIndicator.getHeight()+20, true);
			canvas.drawBitmap(scaledBitmap, mainBitmap.getWidth() - scaledBitmap.getWidth(), 0, null);

			newIndicator.recycle();
		}
		return mainBitmap;

	}


	/**
	 * Same result as the single-item video path, without play icon or badge.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static Bitmap getVideoHomeBitmap(Resources res, ThumbnailItem item) {

		Bitmap mainBitmap;
		mainBitmap = ThumbnailUtils.createVideoThumbnail(item.imagePath, MediaStore.Images.Thumbnails.MINI_KIND);

        if (mainBitmap == null) {
			mainBitmap = BitmapFactory.decodeResource(res, R.drawable.ic_video_bg_simple).copy(Bitmap.Config.RGB_565, true);
        } else {
			mainBitmap = convertToMutable(mainBitmap);
        }

		return mainBitmap;
	}

	/**
	 * Matrix.ScaleToFit.CENTER keeps the aspect ratio, so the result fits inside the requested box
	 * without filling it. Example: 400x200 into 100x100 scales by 0.25 and yields 100x50.
	 */
	public static Bitmap getScaledBitmap(Bitmap b, int reqWidth, int reqHeight) {
		Matrix m = new Matrix();
		m.setRectToRect(new RectF(0, 0, b.getWidth(), b.getHeight()), new RectF(0, 0, reqWidth, reqHeight),
				Matrix.ScaleToFit.CENTER);

		return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
	}

	/**
	 * Scales to fill the target width and centres vertically. Taller results are cropped top and
	 * bottom; shorter ones leave transparent bands. Example: 800x400 into 420x350 scales by 0.525
	 * to 210 px high, so the image is offset 70 px down.
	 */
	public static Bitmap getScaledBitmapPaint(Bitmap originalImage, int width, int height) {

		Bitmap background = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		float originalWidth = originalImage.getWidth();
		float originalHeight = originalImage.getHeight();

		Canvas canvas = new Canvas(background);

		float scale = width/originalWidth;

		float xTranslation = 0.0f;
		float yTranslation = (height - (originalHeight * scale))/2.0f;

		Matrix transformation = new Matrix();
		transformation.postTranslate(xTranslation, yTranslation);
		// preScale after postTranslate gives translate(scale(p)), so the offset stays in unscaled
		// destination pixels.
		transformation.preScale(scale, scale);

		Paint paint = new Paint();
		// Filtering smooths the image when it is scaled down.
		paint.setFilterBitmap(true);

		canvas.drawBitmap(originalImage, transformation, paint);

		return background;
	}

	/**
	 * Copies the pixels out to a memory-mapped temp file and recycles the input before allocating
	 * the mutable copy, so both bitmaps never exist at once. Callers must not use the passed
	 * bitmap afterwards. If opening or mapping the file fails, a mutable copy made in memory is
	 * returned.
	 */
	public static Bitmap convertToMutable(Bitmap imgIn) {
		// Width, height and config are read before recycling, so the new bitmap can be allocated
		// to match.
		try {
			//this is the file going to use temporally to save the bytes.
			// This file will not be a image, it will store the raw byte data of the image
			File file = new File(Environment.getExternalStorageDirectory() + File.separator + "temp.tmp");

			//Open an RandomAccessFile
			//Make sure you have added uses-permission android:name="android.permission.WRITE_EXTERNAL_STORAGE"
			//into AndroidManifest.xml file
			RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");

			// get the width and height of the source bitmap.
			int width = imgIn.getWidth();
			int height = imgIn.getHeight();
			Bitmap.Config type = imgIn.getConfig();

			//Copy the byte to the file
			FileChannel channel = randomAccessFile.getChannel();
			// getRowBytes()*height is the full pixel buffer size; mapping READ_WRITE grows the
			// file to that length.
			MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, imgIn.getRowBytes()*height);
			imgIn.copyPixelsToBuffer(map);
			//recycle the source bitmap, this will be no longer used.
			imgIn.recycle();
			System.gc();// try to force the bytes from the imgIn to be released

			//Create a new bitmap to load the bitmap again. Probably the memory will be available.
			imgIn = Bitmap.createBitmap(width, height, type);
			// copyPixelsToBuffer advanced the buffer position, so it is rewound before the pixels
			// are read back.
			map.position(0);
			//load it back from temporary
			imgIn.copyPixelsFromBuffer(map);
			//close the temporary file and channel , then delete that also
			channel.close();
			randomAccessFile.close();

			// delete the temp file
			file.delete();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// After a successful round trip, the bitmap from createBitmap(width, height, type) is
		// already mutable and is returned as is.
		return imgIn.isMutable() ? imgIn : imgIn.copy(imgIn.getConfig(), true);
	}


}
