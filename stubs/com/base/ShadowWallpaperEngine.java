package com.base;

// Stand-in for the window manager's surface, which Robolectric does not give a wallpaper engine:
// getSurfaceHolder() hands the engine a holder whose canvas draws into the bitmap screen, which
// the host sets. With no screen, lockCanvas() gives null, as the system's holder does without a
// surface.

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(WallpaperService.Engine.class)
public class ShadowWallpaperEngine {

	public static class ScreenHolder extends ShadowSurfaceView.FakeSurfaceHolder {
		public Bitmap screen;

		@Override
		public Canvas lockCanvas() {
			// Unlike a real surface, draws show before unlockCanvasAndPost.
			return screen == null ? null : new Canvas(screen);
		}
	}

	private final ScreenHolder holder = new ScreenHolder();

	@Implementation
	protected SurfaceHolder getSurfaceHolder() {
		return holder;
	}
}
