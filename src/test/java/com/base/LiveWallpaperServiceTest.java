/*
 * Drives the live wallpaper's engine under Robolectric with native graphics and checks what it
 * draws into the screen bitmap. Each test binds and starts the engine through the WallpaperHost
 * helpers and advances the main looper with run. It then finds where each asset's colour landed
 * with box. LiveWallpaperService keeps the display size and the base_bitmap cache in static fields
 * that every test shares, so they are reset before each one.
 */
package com.base;

import static com.base.WallpaperHost.bind;
import static com.base.WallpaperHost.changeSurface;
import static com.base.WallpaperHost.holder;
import static com.base.WallpaperHost.run;
import static com.base.WallpaperHost.start;
import static com.base.WallpaperHost.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import com.base.LiveWallpaperService.WallpaperServiceEngine;
import com.base.ShadowWallpaperEngine.ScreenHolder;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveWallpaperServiceTest {

	/**
	 * Without this reset, a test would reuse the size and decoded images left by the previous test
	 * and never load them itself.
	 */
	@Before
	public void forgetTheLastTestsImages() {
		LiveWallpaperService.mWidth = 0;
		LiveWallpaperService.mHeight = 0;
		Arrays.fill(LiveWallpaperService.base_bitmap, null);
	}

	@Test
	public void isFoundAsLiveWallpaperAndHandsOutAnEngine() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		List<ResolveInfo> found = context.getPackageManager().queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
		// Exactly one service must answer the wallpaper intent, and the system binds it only if it
		// is exported and guarded by BIND_WALLPAPER.
		assertEquals(1, found.size());
		assertEquals(Manifest.permission.BIND_WALLPAPER, found.get(0).serviceInfo.permission);
		assertTrue(found.get(0).serviceInfo.exported);
		assertEquals(LiveWallpaperService.class.getName(),
				new WallpaperInfo(context, found.get(0)).getServiceName());
		assertNotNull(start(bind()));
	}

	@Test
	public void baseImageFillsThePortraitWidthCentredOverBlack() throws IOException {
		Bitmap screen = holder(start(bind())).screen;
		// box gives left, top, right and bottom, so base[3] - base[1] + 1 is the drawn height.
		int[] base = box(screen, colour("base0.jpg"));
		assertEquals(0, base[0]);
		assertEquals(screen.getWidth() - 1, base[2]);
		// The image is scaled to a 3:4 shape across the full width, so a screen 480 px wide should
		// show it about 640 rows tall, give or take 2.
		assertEquals(screen.getWidth() * 4 / 3, base[3] - base[1] + 1, 2);
		// The top and bottom black margins differ by at most 1 px, which means the image is
		// centred vertically.
		assertEquals(base[1], screen.getHeight() - 1 - base[3], 1);
		assertEquals(Color.BLACK, screen.getPixel(0, 0));
	}

	@Test
	public void imagesAsWideAsTheScreenAreShownUnscaled() throws Exception {
		// These qualifiers make the display exactly 60 px wide, the width at which the base images
		// need no scaling.
		RuntimeEnvironment.setQualifiers("w60dp-h100dp");
		LiveWallpaperService service = bind();
		Bitmap screen = holder(start(service)).screen;
		assertEquals(60, screen.getWidth());
		assertNotNull(box(screen, colour("base0.jpg")));
		waitForSlot(1);
		// 31 seconds covers the 30-second wait and the slide that follows it.
		run(31000);
		assertEquals(1, service.currentBaseImageIndex);
		assertNotNull(box(screen, colour("base1.jpg")));
	}

	@Test
	public void baseImageFillsTheLandscapeHeight() throws IOException {
		RuntimeEnvironment.setQualifiers("+land");
		Bitmap screen = holder(start(bind())).screen;
		int[] base = box(screen, colour("base0.jpg"));
		assertEquals(0, base[1]);
		assertEquals(screen.getHeight() - 1, base[3]);
		// In landscape the height is filled, so the width is three quarters of it.
		assertEquals(screen.getHeight() * 3 / 4, base[2] - base[0] + 1, 2);
		assertEquals(base[0], screen.getWidth() - 1 - base[2], 1);
	}

	@Test
	public void newDisplayOrSurfaceSizeRecentresTheBaseImage() throws IOException {
		WallpaperServiceEngine engine = start(bind());
		RuntimeEnvironment.setQualifiers("+land");
		changeSurface(engine);
		engine.onVisibilityChanged(true);
		Bitmap screen = holder(engine).screen;
		int[] base = box(screen, colour("base0.jpg"));
		assertEquals(base[0], screen.getWidth() - 1 - base[2], 1);
		// the layers are rebuilt for the new height: layer_2's shape is centred on row 25 of 32
		int[] layer = box(screen, colour("layer_2.png"));
		// The vertical centre of layer_2's shape should sit at 25/32 of the height: on a 320-row
		// screen that is about row 250.
		assertEquals(screen.getHeight() * 25 / 32, (layer[1] + layer[3] + 1) / 2, 2);

		ScreenHolder holder = holder(engine);
		// A fresh 420 by 600 bitmap stands for the new surface, and the 20 ms run lets a frame
		// reach it.
		holder.screen = Bitmap.createBitmap(420, 600, Bitmap.Config.ARGB_8888);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 420, 600);
		run(20);
		base = box(holder.screen, colour("base0.jpg"));
		assertEquals(base[0], 420 - 1 - base[2], 1);
		assertEquals(base[1], 600 - 1 - base[3], 1);
	}

	@Test
	public void slidesToTheNextImageAfter30Seconds() throws Exception {
		LiveWallpaperService service = bind();
		WallpaperServiceEngine engine = start(service);
		Bitmap screen = holder(engine).screen;
		// Just before 30 seconds, nothing of the next image shows yet.
		run(29900);
		assertNull(box(screen, colour("base1.jpg")));
		run(200);
		// Mid-slide, base0 has moved off the right edge and base1 has come in from the right.
		assertTrue(box(screen, colour("base0.jpg"))[2] < screen.getWidth() - 1);
		assertTrue(box(screen, colour("base1.jpg"))[0] > 0);
		run(1000);
		assertEquals(1, service.currentBaseImageIndex);
		assertNull(box(screen, colour("base0.jpg")));
		assertNotNull(box(screen, colour("base1.jpg")));
		waitForSlot(2);
	}

	@Test
	public void slideWrapsFromTheLastImageToTheFirst() throws Exception {
		LiveWallpaperService service = bind();
		WallpaperServiceEngine engine = start(service);
		// Slot 5 is filled and made current so that the next slide has to wrap round to index 0.
		engine.loadBitmap(5);
		waitForSlot(5);
		service.currentBaseImageIndex = 5;
		run(31000);
		assertEquals(0, service.currentBaseImageIndex);
		assertNull(box(holder(engine).screen, colour("base5.jpg")));
		assertNotNull(box(holder(engine).screen, colour("base0.jpg")));
	}

	@Test
	public void layersScrollLeftAtTheirOwnSpeedsAndWrap() throws IOException {
		Bitmap screen = holder(start(bind())).screen;
		int[] before = layerLefts(screen);
		run(400);
		assertSpeeds(before, layerLefts(screen));

		// without starting again from 0, layer_2 would leave the screen for good after two widths
		run(10000);
		boolean seen = false;
		// layer_2 may be off screen at any single moment, so the test samples every 200 ms for six
		// seconds.
		for (int i = 0; i < 30; i++) {
			run(200);
			seen |= box(screen, colour("layer_2.png")) != null;
		}
		assertTrue(seen);
	}

	@Test
	public void layersFollowADragThenScrollOnFromThere() throws IOException {
		WallpaperServiceEngine engine = start(bind());
		Bitmap screen = holder(engine).screen;
		// The down and the first move at x = 200 set the drag's starting point.
		touch(engine, MotionEvent.ACTION_DOWN, 200);
		touch(engine, MotionEvent.ACTION_MOVE, 200);
		run(50);
		int[] atRest = layerLefts(screen);
		touch(engine, MotionEvent.ACTION_MOVE, 120);
		run(50);
		int[] dragged = layerLefts(screen);
		// A drag of 80 px to the left moves the layers by a quarter, a half and the whole of it:
		// 20, 40 and 80 px.
		assertArrayEquals(new int[] {atRest[0] - 20, atRest[1] - 40, atRest[2] - 80}, dragged);
		touch(engine, MotionEvent.ACTION_UP, 120);
		run(400);
		assertSpeeds(dragged, layerLefts(screen));
	}

	@Test
	public void stopsDrawingWhenHiddenOrItsSurfaceGoes() {
		WallpaperServiceEngine engine = start(bind());
		ScreenHolder holder = holder(engine);
		engine.onVisibilityChanged(false);
		assertNothingDrawn(holder.screen);
		engine.onVisibilityChanged(true);
		assertEquals(Color.BLACK, holder.screen.getPixel(0, 0));
		engine.onSurfaceDestroyed(holder);
		assertNothingDrawn(holder.screen);
		// Becoming visible again without a surface must still draw nothing, and neither must
		// anything after onDestroy.
		engine.onVisibilityChanged(true);
		engine.onDestroy();
		assertNothingDrawn(holder.screen);
	}

	private static void assertNothingDrawn(Bitmap screen) {
		// Clearing the pixel first means any frame drawn in the next 100 ms would turn it black
		// and fail the check.
		screen.eraseColor(Color.TRANSPARENT);
		run(100);
		assertEquals(Color.TRANSPARENT, screen.getPixel(0, 0));
	}

	/** Layers 0, 1 and 2 move by 2, 4 and 7 px a step. */
	private static void assertSpeeds(int[] before, int[] after) {
		// The step is taken from layer 0, which moves 2 px per step. For example, moves of 10, 20
		// and 35 px give a step of 5.
		int step = (before[0] - after[0]) / 2;
		assertTrue(step > 0);
		assertArrayEquals(new int[] {2 * step, 4 * step, 7 * step},
				new int[] {before[0] - after[0], before[1] - after[1], before[2] - after[2]});
	}

	private static int[] layerLefts(Bitmap screen) throws IOException {
		int[] lefts = new int[3];
		for (int i = 0; i < 3; i++) {
			lefts[i] = box(screen, colour("layer_" + i + ".png"))[0];
		}
		return lefts;
	}

	private static void waitForSlot(int index) throws InterruptedException {
		// Sleeps in 10 ms turns, up to about five seconds in all, while the slot is still empty.
		for (int i = 0; i < 500 && LiveWallpaperService.base_bitmap[index] == null; i++) {
			Thread.sleep(10);
		}
		assertNotNull(LiveWallpaperService.base_bitmap[index]);
	}

	/** The colour at the centre of a placeholder's shape: base images are solid, layers hold a band. */
	private static int colour(String asset) throws IOException {
		Bitmap art = BitmapFactory.decodeStream(RuntimeEnvironment.getApplication().getAssets().open(asset));
		// The digit after "layer_" picks the band: layer n is sampled at row 10n+4, and base
		// images at (30, 40).
		int layer = asset.startsWith("layer_") ? asset.charAt(6) - '0' : -1;
		return layer < 0 ? art.getPixel(30, 40) : art.getPixel(24, 10 * layer + 4);
	}

	/** Left, top, right and bottom of the pixels near a colour, or null when there are none. */
	private static int[] box(Bitmap screen, int colour) {
		int width = screen.getWidth();
		int[] pixels = new int[width * screen.getHeight()];
		screen.getPixels(pixels, 0, width, 0, 0, width, screen.getHeight());
		int[] box = null;
		for (int i = 0; i < pixels.length; i++) {
			// Pixels are scanned row by row, so the first match sets the top and y never
			// decreases.
			if (near(pixels[i], colour)) {
				int x = i % width, y = i / width;
				if (box == null) {
					box = new int[] {x, y, x, y};
				}
				box[0] = Math.min(box[0], x);
				box[2] = Math.max(box[2], x);
				// Because rows come in order, the last matching row is the bottom.
				box[3] = y;
			}
		}
		return box;
	}

	private static boolean near(int a, int b) {
		for (int shift = 0; shift < 32; shift += 8) {
			// All four channels, alpha included, must be within 12 of the target, which allows for
			// scaling and JPEG blur.
			if (Math.abs((a >>> shift & 0xff) - (b >>> shift & 0xff)) > 12) {
				return false;
			}
		}
		return true;
	}
}
