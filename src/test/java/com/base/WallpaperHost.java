package com.base;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.base.LiveWallpaperService.WallpaperServiceEngine;
import com.base.ShadowWallpaperEngine.ScreenHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: does the wallpaper host's part under Robolectric and writes what the engine drew,
 * just shown, mid-slide, after the slide and during a drag, to target/frames/.
 * Run it with: mvn test -Dtest=WallpaperHost
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperHost {

	static LiveWallpaperService bind() {
		return Robolectric.setupService(LiveWallpaperService.class);
	}

	/** Takes the bound service's engine and shows it on a screen of the display's size. */
	static WallpaperServiceEngine start(LiveWallpaperService service) {
		// Each call creates a new engine, as the system does per binding.
		WallpaperServiceEngine engine = (WallpaperServiceEngine) service.onCreateEngine();
		ScreenHolder holder = holder(engine);
		// The calls come in the system's order: create, surface created, surface sized, then
		// visible.
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		changeSurface(engine);
		engine.onVisibilityChanged(true);
		return engine;
	}

	/** Gives the engine a new screen of the display's size, as after a rotation. */
	static void changeSurface(WallpaperServiceEngine engine) {
		Point size = new Point();
		RuntimeEnvironment.getApplication().getSystemService(WindowManager.class).getDefaultDisplay().getSize(size);
		// The new bitmap is set before onSurfaceChanged, so the engine's next draw lands on the
		// new size.
		holder(engine).screen = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
		engine.onSurfaceChanged(holder(engine), PixelFormat.RGBA_8888, size.x, size.y);
	}

	static ScreenHolder holder(WallpaperServiceEngine engine) {
		return (ScreenHolder) engine.getSurfaceHolder();
	}

	/** Lets the main looper, and with it the wallpaper's clock, run on. */
	static void run(long millis) {
		// This moves the paused looper's clock, and SystemClock with it, by millis and runs every
		// message that falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Delivers a touch the way the system does: only to an engine that asked for touch events. */
	static void touch(WallpaperServiceEngine engine, int action, float x) {
		// mWindowFlags is the field that setTouchEventsEnabled updates. It has no public getter,
		// so it is read by reflection.
		int flags = ReflectionHelpers.getField(engine, "mWindowFlags");
		if ((flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0) {
			long now = SystemClock.uptimeMillis();
			// Only x matters to the drag; y is fixed at 100.
			engine.onTouchEvent(MotionEvent.obtain(now, now, action, x, 100, 0));
		}
	}

	private static void save(WallpaperServiceEngine engine, String name) throws IOException {
		File file = new File("target/frames", name + ".png");
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			holder(engine).screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("wrote " + file.getAbsolutePath());
	}

	@Test
	public void showWallpaper() throws IOException {
		WallpaperServiceEngine engine = start(bind());
		save(engine, "shown");
		// 30 160 ms falls inside the slide that starts at 30 s.
		run(30160);
		save(engine, "mid-slide");
		run(1000);
		save(engine, "after-slide");
		touch(engine, MotionEvent.ACTION_DOWN, 200);
		touch(engine, MotionEvent.ACTION_MOVE, 80);
		run(50);
		save(engine, "drag");
		// Releasing leaves the drag ended, as the system would.
		touch(engine, MotionEvent.ACTION_UP, 80);
	}
}
