/*
 * Runs an Android live wallpaper whose engine redraws the screen about every 10 ms while visible:
 * a centred photo from six asset slots, with three layer images drawn over it that scroll left at
 * different speeds. When the wallpaper becomes visible the engine reads the display size and, if
 * it changed, reloads the layers and recentres the photo through loadImageResource. Further photos
 * are decoded on background threads by loadBitmap before they are needed. Every 30 s drawBaseImage
 * slides the current photo out to the left and the next one in, then advances the slot. While a
 * finger is down, the layers follow the drag distance instead of drifting, and bitmaps, offsets
 * and the display size are static, so all engines of the service share them.
 */
package com.base;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.InputStream;

/**
 * Holds the engine and all drawing state. The static fields outlive any single engine, so
 * loadImageResource resets the scroll offsets when the screen size changes.
 */
@SuppressLint("NewApi")
public class LiveWallpaperService extends WallpaperService {

	/**
	 * Display size in pixels last seen by onVisibilityChanged. A change triggers
	 * loadImageResource, and both values feed the scale ratios and the slide speed.
	 */
	public static int mWidth;
	public static int mHeight;
	private static Bitmap background_1_bitmap;
	private static Bitmap background_2_bitmap;
	private static Bitmap background_3_bitmap;

	/**
	 * Photo slots filled from assets base0.jpg to base5.jpg. Slot 0 is loaded on the calling
	 * thread, the others on demand by loadBitmap, and indices wrap from 5 back to 0.
	 */
	public static Bitmap[] base_bitmap = new Bitmap[6];
	/**
	 * Top-left position that centres the scaled photo, negative when the photo is larger than the
	 * screen. For example, a 607-wide photo on a 1920-wide screen gives imageX 960 - 303 = 657.
	 */
	static int imageX, imageY;
	public int currentBaseImageIndex = 0;

	private static Paint paint;
	/**
	 * Horizontal offsets of the three layers. They drift down toward minus the layer width and are
	 * reset to 0 once a full width has scrolled by.
	 */
	private static int mBGFarMoveX1 = 0;
	private static int mBGFarMoveX2 = 0;
	private static int mBGFarMoveX3 = 0;

	/**
	 * Time of each layer's last offset step. A value of 0 makes the first frame step at once.
	 */
	static long lastTimeBackgroundRun1;
	static long lastTimeBackgroundRun2;
	static long lastTimeBackgroundRun3;

	private WallpaperServiceEngine wallpaperServiceEngine;

	/**
	 * Pixels each layer moves per step when not touched, so layer 3 moves fastest.
	 */
	private final int speedLayer1 = 2;
	private final int speedLayer2 = 4;
	private final int speedLayer3 = 7;
	/**
	 * Start of the current photo's hold of imageSwipeTime milliseconds. It is reset when a slide
	 * finishes.
	 */
	private long currentImageStartTime;
	private final long imageSwipeTime = 30000;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public Engine onCreateEngine() {
		wallpaperServiceEngine = new WallpaperServiceEngine();
		return wallpaperServiceEngine;
	}

	public class WallpaperServiceEngine extends Engine {

		/**
		 * Created on the thread that builds the engine and runs mDrawBackground, so every frame is
		 * drawn on that thread.
		 */
		private final Handler mHandler = new Handler();
		private boolean mVisible;
		private AssetManager assetManager;
		private boolean isPointerDown;
		/**
		 * Finger X at ACTION_DOWN and at the latest ACTION_MOVE. While isPointerDown is true,
		 * their difference sets the layer offsets.
		 */
		int pointerMovementStartX, pointerMovementEndX;
		private Options options;

		private WallpaperServiceEngine() {
			super();
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			// Down sets start and end to the same X, so on the next step the layers go to offset 0
			// and then follow the drag.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				isPointerDown = true;
				pointerMovementStartX = (int) event.getX();
				pointerMovementEndX = pointerMovementStartX;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				pointerMovementEndX = (int) event.getX();
			} else if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL
					|| event.getAction() == MotionEvent.ACTION_OUTSIDE) {
				// After release the layers resume drifting left from wherever the drag left them.
				isPointerDown = false;
			}
			super.onTouchEvent(event);
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			setTouchEventsEnabled(true);
			// paint is static, so the first engine creates it and later engines reuse it. It is
			// used only for the photo; the layers are drawn with no paint.
			if (paint == null) {
				paint = new Paint(Paint.FILTER_BITMAP_FLAG);
				paint.setFilterBitmap(true);
				paint.setDither(true);
				paint.setAntiAlias(false);
			}
			assetManager = getAssets();
			// Starts the 30 s hold as soon as the engine exists.
			currentImageStartTime = System.currentTimeMillis();
		}

		private void loadImageResource() {
			// Restarts all layer scrolling from 0 and forces an immediate step, because the old
			// offsets belong to the previous layer widths.
			mBGFarMoveX1 = 0;
			mBGFarMoveX2 = 0;
			mBGFarMoveX3 = 0;
			lastTimeBackgroundRun1 = 0;
			lastTimeBackgroundRun2 = 0;
			lastTimeBackgroundRun3 = 0;
			
			// Recycles the old layer bitmaps before the new ones are decoded.
			clearResource();

			Bitmap originalBitmap = null;
			// Slot 0 is decoded here only when it is empty or recycled.
			if (base_bitmap[0] == null || base_bitmap[0].isRecycled()) {
				try {
					InputStream istr = assetManager.open("base0" + ".jpg");
					options = new Options();
					options.inPurgeable = true;
					options.inDither = true;
					originalBitmap = BitmapFactory.decodeStream(istr, null,
							options);
					istr.close();
				} catch (Exception e) {
				}

				int originalBitmapWidth = originalBitmap.getWidth();
				int originalBitmapHeight = originalBitmap.getHeight();

				float ratio = 1;
				// Fits the photo to the shorter screen side: width in portrait, height in
				// landscape. For a 720x1280 photo, a 1080x1920 portrait screen gives ratio 1.5
				// (1080x1920), and a 1920x1080 landscape screen gives 1080/1280 = 0.84375
				// (607x1080).
				if (mWidth < mHeight) {
					// Portrait
					ratio *= (float) mWidth / originalBitmapWidth;
				} else {
					// Landscape
					ratio *= (float) mHeight / originalBitmapHeight;
				}

				try {
					if (base_bitmap[0] != null && !base_bitmap[0].isRecycled()) {
						base_bitmap[0].recycle();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Height is passed before width, matching getResizedBitmap's parameter order.
				base_bitmap[0] = getResizedBitmap(originalBitmap,
						(int) (originalBitmapHeight * ratio),
						(int) (originalBitmapWidth * ratio));
				// The decoded original can be recycled because getResizedBitmap returns a separate
				// bitmap.
				originalBitmap.recycle();
			}

			int newBitmapWidth = base_bitmap[0].getWidth();
			int newBitmapHeight = base_bitmap[0].getHeight();

			// Centres the photo on the display. onSurfaceChanged repeats the same formula with the
			// surface size.
			imageY = (mHeight / 2) - (newBitmapHeight / 2);
			imageX = (mWidth / 2) - (newBitmapWidth / 2);
			Log.e("imageY+imageX", "imageY: " + imageY + " imageX" + imageX);
			try {
				InputStream istr = assetManager.open("layer_0.png");
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPurgeable = true;
				options.inDither = true;
				originalBitmap = BitmapFactory.decodeStream(istr, null, options);
				int originalBitmapHeight = originalBitmap.getHeight();
				// 6 * mHeight / 6 equals mHeight, so each layer is scaled to the full screen
				// height and keeps its aspect ratio. For example, a 540-high layer on a 1920-high
				// screen is scaled by about 3.56.
				float ratio = 6 * (float) mHeight / 6 / originalBitmapHeight;

				background_1_bitmap = getResizedBitmap(originalBitmap,
						(int) (originalBitmap.getHeight() * ratio),
						(int) (originalBitmap.getWidth() * ratio));
				istr.close();
				originalBitmap.recycle();
			} catch (Exception e) {
			}
			try {
				InputStream istr = assetManager.open("layer_1.png");
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPurgeable = true;
				options.inDither = true;
				originalBitmap = BitmapFactory.decodeStream(istr, null, options);
				int originalBitmapHeight = originalBitmap.getHeight();
				float ratio = 6 * (float) mHeight / 6 / originalBitmapHeight;

				background_2_bitmap = getResizedBitmap(originalBitmap,
						(int) (originalBitmap.getHeight() * ratio),
						(int) (originalBitmap.getWidth() * ratio));
				istr.close();
				originalBitmap.recycle();
			} catch (Exception e) {
			}
			try {
				InputStream istr = assetManager.open("layer_2.png");
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPurgeable = true;
				options.inDither = true;
				originalBitmap = BitmapFactory.decodeStream(istr, null, options);
				int originalBitmapHeight = originalBitmap.getHeight();
				float ratio = 6 * (float) mHeight / 6 / originalBitmapHeight;

				background_3_bitmap = getResizedBitmap(originalBitmap,
						(int) (originalBitmap.getHeight() * ratio),
						(int) (originalBitmap.getWidth() * ratio));
				istr.close();
				originalBitmap.recycle();
			} catch (Exception e) {
			}

			// Loads base1.jpg early, once the display size is known, because it is the first image
			// to slide in after slot 0.
			loadBitmap(1);
		}

		/**
		 * Decodes and scales base<index>.jpg on a new thread with the same fit rule as slot 0,
		 * then stores it in the slot. It returns at once if the slot already holds a live bitmap.
		 * It is called with the slot after the one being shown, so the next photo is ready before
		 * its slide starts.
		 */
		public void loadBitmap(final int index) {
			if (base_bitmap[index] != null && !base_bitmap[index].isRecycled()) {
				return;
			}

			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						InputStream istr = assetManager.open("base" + index
								+ ".jpg");
						options = new Options();
						options.inPurgeable = true;
						options.inDither = true;
						Bitmap originalBitmap = BitmapFactory.decodeStream(
								istr, null, options);
						istr.close();

						int originalBitmapWidth = originalBitmap.getWidth();
						int originalBitmapHeight = originalBitmap.getHeight();

						float ratio = 1;
						if (mWidth < mHeight) {
							// Portrait
							ratio *= (float) mWidth / originalBitmapWidth;
						} else {
							// Landscape
							ratio *= (float) mHeight / originalBitmapHeight;
						}

						try {
							if (base_bitmap[index] != null
									&& !base_bitmap[index].isRecycled()) {
								base_bitmap[index].recycle();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						// Stores the scaled photo; drawBaseImage picks it up on a later frame.
						base_bitmap[index] = getResizedBitmap(originalBitmap,
								(int) (originalBitmapHeight * ratio),
								(int) (originalBitmapWidth * ratio));
						originalBitmap.recycle();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}

		/**
		 * Recycles and nulls the three layers. The doDrawRunningBackground methods skip a null
		 * layer, so any frame drawn meanwhile shows only the photo.
		 */
		private void clearResource() {
			if (background_1_bitmap != null
					&& !background_1_bitmap.isRecycled()) {
				background_1_bitmap.recycle();
				background_1_bitmap = null;
			}
			if (background_2_bitmap != null
					&& !background_2_bitmap.isRecycled()) {
				background_2_bitmap.recycle();
				background_2_bitmap = null;
			}
			if (background_3_bitmap != null
					&& !background_3_bitmap.isRecycled()) {
				background_3_bitmap.recycle();
				background_3_bitmap = null;
			}
		}

		/**
		 * Stops the frame loop so no callback runs after the engine is gone.
		 */
		@Override
		public void onDestroy() {
			super.onDestroy();
			mHandler.removeCallbacks(mDrawBackground);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			// Stored before drawFrame runs, so its repost check sees the new state.
			mVisible = visible;
			if (visible) {
				Log.e("test", "onVisibilityChanged: " + visible);
				// get the display size; reload the images when it changed
				int width = 0, height = 0;
				// Reads the default display size with getSize from Ice Cream Sandwich on, and with
				// getWidth and getHeight below it.
				Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
						.getDefaultDisplay();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					Point size = new Point();
					display.getSize(size);
					width = size.x;
					height = size.y;

				} else {
					width = display.getWidth();
					height = display.getHeight();
				}
				// Reloads only when the size differs from the last one seen, for example after
				// rotation. Because the values are static, a new engine with an unchanged size
				// skips the reload.
				if (mWidth != width || mHeight != height) {
					mWidth = width;
					mHeight = height;
					loadImageResource();
				}
				// Draws one frame now; drawFrame then keeps reposting itself while mVisible is
				// true.
				drawFrame();
			} else {
				// When hidden, the pending frame is dropped, so the loop stops until the wallpaper
				// is visible again.
				mHandler.removeCallbacks(mDrawBackground);
			}

		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			Log.e("test", "onSurfaceChanged width:" + width + " height:"
					+ height);
			super.onSurfaceChanged(holder, format, width, height);

			// Recentres the photo on the new surface size; the layers are not rescaled here.
			if (base_bitmap[0] != null) {
				int newBitmapWidth = base_bitmap[0].getWidth();
				int newBitmapHeight = base_bitmap[0].getHeight();
				imageY = (height / 2) - (newBitmapHeight / 2);
				imageX = (width / 2) - (newBitmapWidth / 2);
			}

		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);

		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// Clears mVisible so a drawFrame already running does not repost itself.
			mVisible = false;
			mHandler.removeCallbacks(mDrawBackground);
		}

		/**
		 * Note the argument order: height first, then width. Scaling goes through a Matrix with
		 * filtering on. The result is always a new bitmap, since the callers recycle bm.
		 */
		private Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {

			int width = bm.getWidth();
			int height = bm.getHeight();

			// Separate x and y factors; for example, 720x1280 to 1080x1920 gives 1.5 for both.
			float scaleWidth = ((float) newWidth) / width;
			float scaleHeight = ((float) newHeight) / height;

			Matrix matrix = new Matrix();

		    matrix.postScale(scaleWidth, scaleHeight);

			Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
					matrix, true);
			// At a scale of exactly 1 createBitmap hands back bm itself.
			if (resizedBitmap == bm) {
				resizedBitmap = bm.copy(bm.getConfig(), false);
			}
			return resizedBitmap;
		}

		/**
		 * A single reusable callback. Removing and reposting this same object keeps at most one
		 * frame pending.
		 */
		private final Runnable mDrawBackground = new Runnable() {
			@Override
			public void run() {
				drawFrame();
			}
		};

		public void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder();
			try {
				// Locks the surface while drawing. The layers are drawn after the photo so they
				// appear on top, with layer 3 last.
				synchronized (holder) {
					Canvas canvas = holder.lockCanvas();

					if (base_bitmap != null) {
						try {
							canvas.drawColor(Color.BLACK);

							drawBaseImage(canvas);
							doDrawRunningBackground1(canvas);
							doDrawRunningBackground2(canvas);
							doDrawRunningBackground3(canvas);

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					holder.unlockCanvasAndPost(canvas);
				}
			} catch (Exception e) {

			}

			// Any pending frame is removed before posting, so calls from onVisibilityChanged and
			// from the callback never start a second loop. The 10 ms delay plus drawing time sets
			// the frame rate.
			mHandler.removeCallbacks(mDrawBackground);
			if (mVisible) {
				mHandler.postDelayed(mDrawBackground, 10);
			}
		}

		private void drawBaseImage(Canvas canvas) {
			long currentTimeMillis = System.currentTimeMillis();
			long timedifference = currentTimeMillis - currentImageStartTime;
			// For the first 30 s after currentImageStartTime the current image stays centred.
			// After that it slides out to the left.
			if (timedifference < imageSwipeTime) {
				canvas.drawBitmap(base_bitmap[currentBaseImageIndex], imageX,
						imageY, paint);
			} else {
				// part is the slide speed in pixels per millisecond: the display width divided by
				// 500, but at least 1. A width of 1080 gives 2.
				int part = mWidth / 500;
				if (part < 1) {
					part = 1;
				}
				// The outgoing photo moves left from its centred position by part pixels for every
				// millisecond past the hold.
				int tempImageX = (int) (imageX - ((timedifference - imageSwipeTime) * part));
				canvas.drawBitmap(base_bitmap[currentBaseImageIndex], tempImageX,
						imageY, paint);
				// The incoming photo starts at the right screen edge and moves left at the same
				// speed. With mWidth 1080, imageX 0 and part 2, it reaches imageX + part after
				// about 540 ms.
				tempImageX = (int) (mWidth - ((timedifference - imageSwipeTime) * part));
				int nextImageIndex = currentBaseImageIndex + 1;
				if (nextImageIndex >= base_bitmap.length) {
					nextImageIndex = 0;
				}
				// Once the incoming photo would pass the centre, it is drawn exactly at imageX, so
				// it never overshoots.
				if (tempImageX < imageX + part) {
					canvas.drawBitmap(base_bitmap[nextImageIndex], imageX,
							imageY, paint);
				} else {
					canvas.drawBitmap(base_bitmap[nextImageIndex], tempImageX,
							imageY, paint);
				}

				// The slide is finished: advance the slot with wraparound at 6, restart the hold,
				// and preload the slot after the new one.
				if (tempImageX < imageX + part) {
					currentBaseImageIndex++;
					if (currentBaseImageIndex >= base_bitmap.length) {
						currentBaseImageIndex = 0;
					}
					currentImageStartTime = currentTimeMillis;
					nextImageIndex = currentBaseImageIndex + 1;
					if (nextImageIndex >= base_bitmap.length) {
						nextImageIndex = 0;
					}
					loadBitmap(nextImageIndex);
				}
			}

		}

		/**
		 * Steps layer 1 only when more than 30 ms have passed. While touched, its offset is a
		 * quarter of the drag distance (positive for a rightward drag); otherwise it drops by
		 * speedLayer1.
		 */
		private void doDrawRunningBackground1(Canvas canvas) {
			if (background_1_bitmap != null) {
				long currentTimeMillis = System.currentTimeMillis();
				if (currentTimeMillis - lastTimeBackgroundRun1 > 30) {
					lastTimeBackgroundRun1 = currentTimeMillis;
					if (isPointerDown) {
						mBGFarMoveX1 = -(pointerMovementStartX - pointerMovementEndX) / 4;
					} else {
						mBGFarMoveX1 = mBGFarMoveX1 - speedLayer1;
					}
				}

				// newFarX is the layer width plus its offset, the X just right of the first copy,
				// where a second copy fills the gap. For example, width 2000 with offset -500
				// draws copies at -500 and 1500.
				int newFarX = background_1_bitmap.getWidth()
						- (-mBGFarMoveX1);

				// Once a whole width has scrolled by, the offset resets to 0 and a single copy is
				// drawn.
				if (newFarX <= 0) {
					mBGFarMoveX1 = 0;
					canvas.drawBitmap(background_1_bitmap, mBGFarMoveX1, 0, null);
				} else {
					canvas.drawBitmap(background_1_bitmap, mBGFarMoveX1, 0, null);
					canvas.drawBitmap(background_1_bitmap, newFarX, 0, null);
				}
			}
		}

		/**
		 * Works like layer 1, but a drag moves this layer by half the distance and it drifts by
		 * speedLayer2 per step.
		 */
		private void doDrawRunningBackground2(Canvas canvas) {
			if (background_2_bitmap != null) {
				long currentTimeMillis = System.currentTimeMillis();
				if (currentTimeMillis - lastTimeBackgroundRun2 > 30) {
					lastTimeBackgroundRun2 = currentTimeMillis;
					if (isPointerDown) {
						mBGFarMoveX2 = -(pointerMovementStartX - pointerMovementEndX) / 2;
					} else {
						mBGFarMoveX2 = mBGFarMoveX2 - speedLayer2;
					}
				}

				int newFarX = background_2_bitmap.getWidth()
						- (-mBGFarMoveX2);
				if (newFarX <= 0) {
					mBGFarMoveX2 = 0;
					canvas.drawBitmap(background_2_bitmap, mBGFarMoveX2, 0, null);
				} else {
					canvas.drawBitmap(background_2_bitmap, mBGFarMoveX2, 0, null);
					canvas.drawBitmap(background_2_bitmap, newFarX, 0, null);
				}
			}
		}

		/**
		 * Works like layer 1, but this layer follows the drag one to one and drifts by speedLayer3
		 * per step. For example, a 2000-wide layer resets after 286 steps, when its offset reaches
		 * -2002.
		 */
		private void doDrawRunningBackground3(Canvas canvas) {
			if (background_3_bitmap != null) {
				long currentTimeMillis = System.currentTimeMillis();
				if (currentTimeMillis - lastTimeBackgroundRun3 > 30) {
					lastTimeBackgroundRun3 = currentTimeMillis;
					if (isPointerDown) {
						mBGFarMoveX3 = -(pointerMovementStartX - pointerMovementEndX);
					} else {
						mBGFarMoveX3 = mBGFarMoveX3 - speedLayer3;
					}
				}

				int newFarX = background_3_bitmap.getWidth()
						- (-mBGFarMoveX3);
				if (newFarX <= 0) {
					mBGFarMoveX3 = 0;
					canvas.drawBitmap(background_3_bitmap, mBGFarMoveX3, 0, null);
				} else {
					canvas.drawBitmap(background_3_bitmap, mBGFarMoveX3, 0, null);
					canvas.drawBitmap(background_3_bitmap, newFarX, 0, null);
				}
			}
		}
	}
}
