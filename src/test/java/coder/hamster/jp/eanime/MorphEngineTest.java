/*
 * Renders the wallpaper engine's frames into a 720x1280 bitmap and checks that it cross-fades from
 * one image to the next. frames drives drawScreen, and assertShows maps a point in the 320x480
 * image onto the screen.
 */
package coder.hamster.jp.eanime;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MorphEngineTest {
	/**
	 * The engine comes from a service set up by Robolectric, cast to its SelfEngine type.
	 */
	MorphEngine.SelfEngine engine=(MorphEngine.SelfEngine)Robolectric.setupService(MorphEngine.class).onCreateEngine();
	Bitmap screen=Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);

	// the colour of image m at x,y of the 320x480 space, as drawn on the 720x1280 screen
	void assertShows(int m, int x, int y) {
		int want=BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), m).getPixel(x, y);
		// The image is scaled to fill the height, so k=1280/480≈2.67 makes it about 853 wide, and
		// the excess (853-720)/2≈66.7 is cut from each side; point 117,191 lands at screen
		// 245,509, with each channel allowed to differ by 12.
		float k=1280f/480;
		int got=screen.getPixel((int)(x*k-(320*k-720)/2), (int)(y*k));
		assertEquals(Color.red(want), Color.red(got), 12);
		assertEquals(Color.green(want), Color.green(got), 12);
		assertEquals(Color.blue(want), Color.blue(got), 12);
	}

	void frames(int n) {
		for(int i=0; i<n; i++)
			engine.drawScreen(new Canvas(screen));
	}

	@Test
	public void morphsFromImageToImageFillingTheScreen() {
		engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 720, 1280);
		frames(1);
		assertShows(R.drawable.m1, 117, 191);
		// red is m1's colour at that point, and ground is the colour at the corner, outside the
		// image.
		int red=screen.getPixel(245, 509), ground=screen.getPixel(3, 3);
		assertShows(R.drawable.m1, 60, 20);
		assertEquals(ground, screen.getPixel(716, 1276));
		frames(9);
		// halfway m1 fades out as m2 fades in
		int green=Color.green(screen.getPixel(245, 509));
		// After ten frames the green at that point lies between m1's and the ground's, at least 40
		// from each.
		assertTrue(green>Color.green(red)+40 && green<Color.green(ground)-40);
		frames(9);
		assertShows(R.drawable.m2, 154, 262);
		frames(1);
		// Twenty frames complete one change, after which image 1 is current; every further twenty
		// frames, the image that was next becomes current, and current and next always differ.
		assertEquals(1, engine.oInd1);
		for(int i=0; i<40; i++) {
			assertNotEquals(engine.oInd1, engine.oInd2);
			int from=engine.oInd2;
			frames(20);
			assertEquals(from, engine.oInd1);
		}
	}
}
