/*
 * Boots MapOSM through create, start, resume and visible on Robolectric, lets it take socket input
 * for five seconds, then prints the latest toast and the map's tile style and saves a PNG of the
 * whole window. It makes no assertions, so it passes whenever nothing throws.
 */
package org.sylenix.samples;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.tilesource.CloudmadeTileSource;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts MapOSM on Robolectric as a device would, with the server's records arriving for five
 * seconds, then prints the toast and the tile style and writes target/screen.png. Run it with
 * mvn test -Dtest=MapOSMRun while stubs/ContextServer.java serves.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class MapOSMRun {

	@Test
	public void run() throws Exception {
		MapOSM activity = Robolectric.buildActivity(MapOSM.class).create().start().resume()
				.visible().get();
		// Each of the 100 rounds sleeps for real so the app's socket threads can receive, then
		// advances the Robolectric clock by the same 50 ms so posted messages run: 100 × 50 ms
		// gives five seconds.
		for (int i = 0; i < 100; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(50, MILLISECONDS);
		}
		Toast toast = ShadowToast.getLatestToast();
		// getLatestToast returns null when no toast was shown, which prints "none".
		System.out.println("Toast: " + (toast == null ? "none"
				: ((TextView) toast.getView().findViewById(R.id.text)).getText()));
		MapView map = (MapView) activity.findViewById(R.id.myMap);
		System.out.println("Tile style: "
				+ ((CloudmadeTileSource) map.getTileProvider().getTileSource()).getStyle());
		View screen = activity.getWindow().getDecorView();
		// The decor view's size follows the qualifiers; createBitmap throws if either side is
		// zero.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
				Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
