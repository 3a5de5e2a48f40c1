/*
 * Drives the Puzzle activity under Robolectric against a stub picture host run as a python3
 * process and reached as an HTTP proxy. start builds the activity and waits for its downloads, tap
 * and pixel act on the Board, and solve swaps pieces into order; preferences and files persist
 * between activities within a test.
 */
package jigsaw.engine.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;

import coder.hamster.jp.eanime.Puzzle;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PuzzleTest {
	static Process host;

	@BeforeClass
	public static void startHost() throws Exception {
		// The host prints its port as its first line; setting it as the proxy sends every
		// URL.openStream through the host whatever server name the activity uses.
		host=new ProcessBuilder("python3", "stubs/host.py").redirectError(ProcessBuilder.Redirect.DISCARD).start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", new BufferedReader(new InputStreamReader(host.getInputStream())).readLine());
	}

	@AfterClass
	public static void stopHost() {
		host.destroy();
	}

	PuzzleLib101010 start() throws Exception {
		PuzzleLib101010 a=Robolectric.buildActivity(Puzzle.class).setup().get();
		fetched(a);
		return a;
	}

	void fetched(PuzzleLib101010 a) throws Exception {
		// An empty task on the single-thread pool finishes only after every queued download, and
		// idling the main looper then runs the posted redraws and dialogs.
		a.pool.submit(() -> {}).get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void tap(PuzzleLib101010 a, Rect r) {
		a.board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
	}

	/**
	 * Draws the board into a fresh bitmap of its size to read one pixel.
	 */
	int pixel(PuzzleLib101010 a, int x, int y) {
		Bitmap b=Bitmap.createBitmap(a.board.getWidth(), a.board.getHeight(), Bitmap.Config.ARGB_8888);
		a.board.draw(new Canvas(b));
		return b.getPixel(x, y);
	}

	void solve(PuzzleLib101010 a) {
		// For each place p, finds the place q holding piece p and swaps the two; places before p
		// are already right, so q starts at p and at most n-1 swaps are needed.
		for(int p=0; p<a.order.length; p++)	{
			int q=p;
			while(a.order[q]!=p)
				q++;
			if(q!=p)	{
				tap(a, a.board.place(p));
				tap(a, a.board.place(q));
			}
		}
	}

	void assertColour(int want, int got) {
		// Compares blue, green and red within 8 each and ignores alpha.
		for(int shift=0; shift<24; shift+=8)
			assertEquals(want>>shift&255, got>>shift&255, 8);
	}

	@Test
	public void showsEachLevelsPicturesFetchedFromTheHost() throws Exception {
		PuzzleLib101010 a=start();
		assertEquals(Arrays.asList(1008, 1009, 1010, 1016, 1035, 1036, 1037, 1038, 1039, 1040), a.list);
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/1008.jpg")), Files.readAllBytes(a.file(1008).toPath()));
		Rect r=a.board.cell(0);
		assertColour(a.bm(1008).getPixel(160, 240), pixel(a, r.centerX(), r.centerY()));
		assertEquals("Unsolved", a.word(7));
		assertEquals("New", a.word(8));
		tap(a, a.board.tab(1));
		fetched(a);
		assertEquals(Arrays.asList(2001, 2006, 2009, 2010, 2024, 2026, 2034, 2035, 2039, 2040), a.list);
		tap(a, a.board.cell(0));
		// Level 2 gives a 4 by 6 grid.
		assertEquals(24, a.order.length);
		// A number the host does not serve leaves no file after the redone fetch, so the cell
		// shows the placeholder and a tap on it leaves the level screen.
		a.picture=new int[] {2999};
		a.onBackPressed();
		fetched(a);
		assertFalse(a.file(2999).exists());
		r=a.board.cell(0);
		assertColour(BitmapFactory.decodeResource(a.getResources(), R.drawable.picplace).getPixel(48, 72), pixel(a, r.centerX(), r.centerY()));
		tap(a, r);
		assertEquals(0, a.cur);
	}

	@Test
	public void solvesByTappingPiecesAndRemembersIt() throws Exception {
		PuzzleLib101010 a=start();
		tap(a, a.board.cell(1));
		assertEquals(1009, a.cur);
		assertEquals(12, a.order.length);
		assertFalse(a.solved());
		int before[]=a.order.clone();
		// Two taps on the same place must leave order unchanged.
		tap(a, a.board.place(0));
		tap(a, a.board.place(0));
		assertArrayEquals(before, a.order);
		solve(a);
		assertTrue(a.solved());
		a.onBackPressed();
		assertEquals("Solved", a.word(1));
		// Back on the level screen finishes the activity, and a new activity reads the solved flag
		// from prefs.
		a.onBackPressed();
		assertTrue(a.isFinishing());
		assertEquals("Solved", start().word(1));
	}

	@Test
	public void menuSavesSolvedPictureRestartsAndSetsBackground() throws Exception {
		PuzzleLib101010 a=start();
		tap(a, a.board.cell(0));
		File f=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "EAnime/1008.jpg");
		// Menu item 6 saves, 5 restarts and 2 picks the third background, which a new activity
		// keeps.
		shadowOf(a).clickMenuItem(6);
		assertEquals("Solve the puzzle first", ShadowToast.getTextOfLatestToast());
		assertFalse(f.exists());
		solve(a);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		shadowOf(a).clickMenuItem(6);
		assertEquals("No storage to save to", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(a).clickMenuItem(6);
		assertEquals("Saved: "+f.getPath(), ShadowToast.getTextOfLatestToast());
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/1008.jpg")), Files.readAllBytes(f.toPath()));
		shadowOf(a).clickMenuItem(5);
		assertFalse(a.solved());
		shadowOf(a).clickMenuItem(2);
		a=start();
		tap(a, a.board.cell(0));
		int bg3=BitmapFactory.decodeResource(a.getResources(), R.drawable.bg3).getPixel(0, 0);
		assertColour(bg3, pixel(a, 0, a.board.getHeight()/2));
	}

	@Test
	public void hintOnFirstStartAndBonusForAddedPictures() throws Exception {
		PuzzleLib101010 a=start();
		assertEquals("How to play", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		ShadowAlertDialog.reset();
		start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// With the stored count set to 27, the bonus message shows the activity has 30 pictures.
		a.prefs.edit().putInt("count", 27).commit();
		start();
		assertEquals("3 new pictures!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void rateTabOpensTheMarket() throws Exception {
		PuzzleLib101010 a=start();
		// Tab 3 opens the rating dialog, whose first item starts a view intent for this package's
		// store page.
		tap(a, a.board.tab(3));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent i=shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("market://details?id=coder.hamster.jp.eanime", i.getDataString());
	}
}
