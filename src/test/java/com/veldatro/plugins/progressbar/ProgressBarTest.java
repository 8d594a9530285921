/*
 * Renders the progress bar plugins in a Robolectric activity with native graphics and checks
 * pixels in screenshots of the window's decor view. Tests make solid-colour PNGs with png and hand
 * them to RGProgressBar with the Drones2 or MonsterTrucks layout, to the hoteltran2 RGProgressBar
 * or to ProgressBarCircle. They then let the animation run, take shots and count or locate red,
 * green and blue pixels on one row. setUp clears the static view references and the running flag
 * so each test begins with no bar. tearDown hides and destroys both kinds and waits for the bar to
 * stop.
 */
package com.veldatro.plugins.progressbar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.veldatro.plugins.progressbar.circle.ProgressBarCircle;
import com.veldatro.plugins.progressbar.hoteltran2.ProgressBarView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** 960x540 px screen, so the images made for 1920 px are drawn at half size. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(manifest = Config.NONE, qualifiers = "w960dp-h540dp-land-mdpi")
public class ProgressBarTest {
	static final int RED = Color.RED, GREEN = Color.GREEN, BLUE = Color.BLUE;
	Activity activity;
	ViewGroup content;
	// 400x40 images become 200x20, centred: x 380..579
	byte[] bar = png(400, 40, RED, RED), fill = png(400, 40, GREEN, GREEN);

	@Before
	public void setUp() throws Exception {
		// progressBarView is a private static field of RGProgressBar, so it is cleared through
		// reflection; set with a null receiver works because the field is static.
		Field f = RGProgressBar.class.getDeclaredField("progressBarView");
		f.setAccessible(true);
		f.set(null, null);
		RGProgressBarView.isProgressBarRunning = false;
		com.veldatro.plugins.progressbar.hoteltran2.RGProgressBar.progressBarView = null;
		setUpActivity();
	}

	void setUpActivity() {
		ActivityController<Activity> c = Robolectric.buildActivity(Activity.class);
		// The fullscreen theme without an action bar is set before setup creates the window, so
		// the content fills the whole 960x540 screen that the pixel coordinates assume.
		c.get().setTheme(android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
		activity = c.setup().get();
		content = activity.findViewById(android.R.id.content);
	}

	@After
	public void tearDown() throws Exception {
		RGProgressBar.hideProgressBar(activity);
		com.veldatro.plugins.progressbar.hoteltran2.RGProgressBar.destroy(activity);
		waitStopped();
	}

	/** A PNG with its left half in one colour and its right half in the other. */
	static byte[] png(int w, int h, int left, int right) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// The whole bitmap is filled with the right colour, then a clip to the left half repaints
		// that half, so png(80, 80, RED, BLUE) has columns 0..39 red and 40..79 blue.
		b.eraseColor(right);
		Canvas c = new Canvas(b);
		c.clipRect(0, 0, w / 2, h);
		c.drawColor(left);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	Bitmap shot() {
		// Idling the main looper runs pending layout and invalidation posts before the view is
		// drawn, so the shot shows the latest frame.
		shadowOf(Looper.getMainLooper()).idle();
		View decor = activity.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(b));
		return b;
	}

	static int count(Bitmap b, int y, int color) {
		int n = 0;
		for (int x = 0; x < b.getWidth(); x++) if (b.getPixel(x, y) == color) n++;
		return n;
	}

	static int firstX(Bitmap b, int y, int color) {
		// Returns -1 when no pixel on the row has the colour, which the tests use to show
		// something has gone.
		for (int x = 0; x < b.getWidth(); x++) if (b.getPixel(x, y) == color) return x;
		return -1;
	}

	static boolean onBar(Bitmap b, int x, int y) {
		// Either image colour counts, so this tests whether the bar covers a pixel, whatever the
		// fill level.
		return b.getPixel(x, y) == RED || b.getPixel(x, y) == GREEN;
	}

	int barCount() {
		int n = 0;
		for (int i = 0; i < content.getChildCount(); i++) if (content.getChildAt(i) instanceof RGProgressBarView) n++;
		return n;
	}

	boolean logged(String msg) {
		return ShadowLog.getLogsForTag("RG_ProgressBar_Nat").stream().anyMatch(l -> l.msg.equals(msg));
	}

	void waitStopped() throws InterruptedException {
		// Waits at most 50 × 20 ms, about 1 s, and does not fail; callers assert on
		// isProgressBarRunning themselves.
		for (int i = 0; i < 50 && RGProgressBar.isProgressBarRunning(); i++) Thread.sleep(20);
	}

	@Test
	public void drones2BarAtBottomFillsOverTime() throws Exception {
		RGProgressBar.setImagesAndLayout(activity, "Drones2", bar, fill);
		RGProgressBar.showProgressBar(activity, "bottom", 10);
		Thread.sleep(100);
		Bitmap first = shot();
		Thread.sleep(300);
		Bitmap second = shot();
		assertEquals(1, barCount());
		// padding 10 -> 5 px: bar rows 515..534
		assertEquals(RED, second.getPixel(575, 530));
		assertNotEquals(RED, second.getPixel(575, 537));
		assertNotEquals(RED, second.getPixel(575, 512));
		assertTrue(count(first, 525, GREEN) > 0);
		// More green on the later shot shows the fill grows over time, and starting at x 380 shows
		// it grows from the bar's left edge.
		assertTrue(count(second, 525, GREEN) > count(first, 525, GREEN));
		assertEquals(380, firstX(second, 525, GREEN));
	}

	@Test
	public void topAndOtherPositionsAndHideThenShowAgain() throws Exception {
		RGProgressBar.setImagesAndLayout(activity, "Drones2", bar, fill);
		RGProgressBar.showProgressBar(activity, "top", 10);
		Thread.sleep(100);
		Bitmap top = shot(); // rows 5..24
		assertTrue(onBar(top, 385, 6) && onBar(top, 575, 23));
		// Pixels just outside rows 5..24 and columns 380..579 must show no bar.
		assertFalse(onBar(top, 385, 3) || onBar(top, 385, 26) || onBar(top, 377, 15) || onBar(top, 582, 15));

		RGProgressBar.hideProgressBar(activity);
		waitStopped();
		assertFalse(RGProgressBar.isProgressBarRunning());
		assertFalse(onBar(shot(), 385, 15));

		RGProgressBar.showProgressBar(activity, "middle", 10);
		Thread.sleep(100);
		// Centred vertically: (540 - 20) / 2 = 260, so rows 260..279.
		Bitmap middle = shot(); // rows 260..279
		assertTrue(onBar(middle, 385, 261) && onBar(middle, 575, 278));
		assertFalse(onBar(middle, 385, 257) || onBar(middle, 385, 282) || onBar(middle, 385, 15));
		assertEquals(1, barCount());

		// shown again after the activity was recreated, as on a rotation
		RGProgressBar.hideProgressBar(activity);
		waitStopped();
		ViewGroup former = content;
		setUpActivity();
		RGProgressBar.showProgressBar(activity, "bottom", 10);
		Thread.sleep(100);
		assertTrue(onBar(shot(), 385, 525));
		assertEquals(1, barCount());
		// After the recreated activity shows the bar, the old content holds no view, and the new
		// one holds exactly one bar.
		assertEquals(0, former.getChildCount());
	}

	@Test
	public void showBeforeImagesOrWhileRunningOnlyLogs() throws Exception {
		RGProgressBar.showProgressBar(activity, "bottom", 10);
		assertTrue(logged("Please set images first"));
		assertEquals(0, barCount());

		RGProgressBar.setImagesAndLayout(activity, "Drones2", bar, fill);
		RGProgressBar.showProgressBar(activity, "bottom", 10);
		Thread.sleep(100);
		// A second show while one is running only logs, so the bar stays at the bottom and none
		// appears at the top.
		RGProgressBar.showProgressBar(activity, "top", 10);
		assertTrue(logged("Progress Bar is already running"));
		Bitmap b = shot();
		assertEquals(1, barCount());
		assertTrue(onBar(b, 385, 525));
		assertFalse(onBar(b, 385, 15));
	}

	@Test
	public void monsterTrucksTruckMovesAlongTheBar() throws Exception {
		// The 80x40 truck is drawn at 40x20; a count of at least 38 blue pixels allows for edge
		// blending.
		RGProgressBar.setImagesAndLayout(activity, "MonsterTrucks", bar, png(80, 40, BLUE, BLUE));
		RGProgressBar.showProgressBar(activity, "bottom", 10);
		Thread.sleep(100);
		Bitmap first = shot();
		Thread.sleep(300);
		Bitmap second = shot();
		// the whole 40 px truck, not a clipped part of it
		assertTrue(count(first, 525, BLUE) >= 38 && count(second, 525, BLUE) >= 38);
		assertTrue(firstX(second, 525, BLUE) > firstX(first, 525, BLUE));
		// The bar stays red at both ends while the truck moves right along it.
		assertEquals(RED, second.getPixel(381, 525));
		assertEquals(RED, second.getPixel(578, 525));
	}

	@Test
	public void hotelTransylvania2ScooterRidesOnTheBarUntilDestroyed() throws Exception {
		com.veldatro.plugins.progressbar.hoteltran2.RGProgressBar.show(activity, png(960, 20, RED, RED), png(40, 40, BLUE, BLUE));
		Thread.sleep(100);
		Bitmap first = shot();
		Thread.sleep(300);
		Bitmap second = shot();
		int x = firstX(second, 500, BLUE);
		assertTrue(firstX(first, 500, BLUE) >= 0 && x > firstX(first, 500, BLUE));
		// bar on rows 520..539, scooter on rows 480..519
		assertEquals(RED, second.getPixel(900, 530));
		// Column x + 20 is the middle of the 40 px scooter; row 519 is its bottom row, just above
		// the bar, and row 478 lies above it.
		assertEquals(BLUE, second.getPixel(x + 20, 519));
		assertNotEquals(BLUE, second.getPixel(x + 20, 478));

		com.veldatro.plugins.progressbar.hoteltran2.RGProgressBar.destroy(activity);
		Bitmap after = shot();
		for (int i = 0; i < content.getChildCount(); i++) assertFalse(content.getChildAt(i) instanceof ProgressBarView);
		assertEquals(-1, firstX(after, 500, BLUE));

		// a second show while one is showing leaves the first scooter still
		com.veldatro.plugins.progressbar.hoteltran2.RGProgressBar.show(activity, png(960, 20, RED, RED), png(40, 40, BLUE, BLUE));
		// The view from the first show is kept so its translateX can be read after the second show
		// replaces it.
		ProgressBarView replaced = com.veldatro.plugins.progressbar.hoteltran2.RGProgressBar.progressBarView;
		com.veldatro.plugins.progressbar.hoteltran2.RGProgressBar.show(activity, png(960, 20, RED, RED), png(40, 40, BLUE, BLUE));
		Field translateX = ProgressBarView.class.getDeclaredField("translateX");
		translateX.setAccessible(true);
		Thread.sleep(50);
		float stopped = translateX.getFloat(replaced);
		Thread.sleep(100);
		// translateX is unchanged after 100 ms, so the replaced view's animation no longer
		// advances.
		assertEquals(stopped, translateX.getFloat(replaced), 0f);
	}

	@Test
	public void circleTurnsInTheTopRightCorner() throws Exception {
		ProgressBarCircle circle = new ProgressBarCircle(activity, png(80, 80, RED, BLUE));
		content.addView(circle);
		((RGProgressBarView) circle).drawProgressBar();
		Thread.sleep(100);
		// 40x40 px at x 918..957, y 0..39, turning around (938, 20)
		Bitmap first = Bitmap.createBitmap(shot(), 900, 0, 60, 60);
		Thread.sleep(100);
		Bitmap second = Bitmap.createBitmap(shot(), 900, 0, 60, 60);
		// Clearing shouldDraw after the shots stops the circle from drawing any further.
		circle.shouldDraw = false;
		assertTrue(count(first, 20, RED) > 10 && count(first, 20, BLUE) > 10);
		// Crop point (38, 52) is below the 40 px circle and (2, 20) lies left of x 918, so neither
		// may show red or green.
		assertFalse(onBar(first, 38, 52) || onBar(first, 2, 20));
		assertFalse(first.sameAs(second));
	}
}
