/*
 * Drives MapOSM on Robolectric while acting as the server it connects to, then checks map
 * position, zoom, overlays, view visibility, icons, system brightness, toasts and tile style.
 * Setup binds both listening sockets before the activity is built and accepts the app's
 * connections only after. Tests act through clicks, synthetic touches, a simulated location fix
 * and raw records written to the two sockets. send() keeps a running total of records written in
 * the test and waits until the same number of log lines appear under one tag, so records are
 * processed before any assertion. JUnit makes a new instance per test method, so all fields start
 * fresh.
 */
package org.sylenix.samples;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.tilesource.CloudmadeTileSource;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts MapOSM with this test as its server on 127.0.0.1: readings go to port 12011 and messages
 * to port 12012, through the app's own threads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapOSMTest {

	private ServerSocket contextServer;
	private ServerSocket messageServer;
	private Socket context;
	private Socket messages;
	/**
	 * Records written so far in this test; send() compares it with the count of log lines under
	 * its tag.
	 */
	private int handled;
	private ActivityController<MapOSM> controller;
	private MapOSM activity;
	private MapView map;

	@Before
	public void startWithServer() throws IOException {
		// Both ports must be listening before setup, when the activity connects; the connection
		// requests wait in the backlog until the accepts below.
		contextServer = listen(12011);
		messageServer = listen(12012);
		// Gives the brightness setting a known starting value before the activity is built.
		Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS, 128);
		controller = Robolectric.buildActivity(MapOSM.class).setup();
		activity = controller.get();
		map = (MapView) activity.findViewById(R.id.myMap);
		// Blocks for at most the 5000 ms socket timeout set in listen(), then throws and fails the
		// test.
		context = contextServer.accept();
		messages = messageServer.accept();
	}

	@After
	public void stopServer() throws IOException {
		// Null checks cover a setup that failed before every socket was assigned; client sockets
		// close before their servers.
		for (Closeable closeable : new Closeable[] { context, messages, contextServer, messageServer })
			if (closeable != null)
				closeable.close();
	}

	@Test
	public void startShowsLondonAtZoom7WithFirstStyleAndBarsClosed() {
		assertEquals(7, map.getZoomLevel());
		IGeoPoint center = map.getMapCenter();
		assertEquals(51496994, center.getLatitudeE6(), 11000); // one pixel at zoom 7
		assertEquals(-134733, center.getLongitudeE6(), 11000);
		// Tile style before any readings arrive; later tests compare against this value.
		assertEquals(37554, style());
		assertEquals(View.GONE, activity.findViewById(R.id.informationBar).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_zoom).getVisibility());
		// Index 0 is the enemy layer and index 1 the ally layer, as the toggle tests below show.
		assertFalse(map.getOverlays().get(0).isEnabled());
		assertFalse(map.getOverlays().get(1).isEnabled());
	}

	@Test
	public void enemyButtonTogglesEnemyLayer() {
		assertLayerToggles(R.id.enemy, 0, R.drawable.enemyac, R.drawable.enemypas);
	}

	@Test
	public void allyButtonTogglesAllyLayer() {
		assertLayerToggles(R.id.alias, 1, R.drawable.allyac, R.drawable.allypas);
	}

	@Test
	public void tappingMarkerOpensInfoBarWithNameAndCoordinates() {
		click(R.id.enemy);
		frames(100);
		// Enemy-X is the start centre; its bubble stands above the point.
		long now = SystemClock.uptimeMillis();
		float x = map.getWidth() / 2f, y = map.getHeight() / 2f - 16;
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.informationBar).getVisibility());
		String information = ((TextView) activity.findViewById(R.id.name)).getText().toString();
		assertTrue(information, information.contains("Enemy-X"));
		// The info bar repeats the expected start centre, latitude then longitude in E6 units.
		assertTrue(information, information.contains("X: 51496994"));
		assertTrue(information, information.contains("Y: -134733"));
		assertEquals(R.drawable.larrow, icon(R.id.openInfoBar));
	}

	@Test
	public void infoBarArrowOpensAndClosesInfoBar() {
		// Order matters: the info bar starts GONE, so the first click opens it and the second
		// closes it.
		assertArrowClickTurns(R.id.openInfoBar, R.id.informationBar, View.VISIBLE, R.drawable.larrow);
		assertArrowClickTurns(R.id.openInfoBar, R.id.informationBar, View.GONE, R.drawable.rarrow);
	}

	@Test
	public void buttonBarArrowHidesAndShowsButtonBar() {
		// The button bar starts visible, so here the first click hides it.
		assertArrowClickTurns(R.id.openButtonBar, R.id.frameButtonBar, View.GONE, R.drawable.rarrow);
		assertArrowClickTurns(R.id.openButtonBar, R.id.frameButtonBar, View.VISIBLE, R.drawable.larrow);
	}

	@Test
	public void locationButtonTogglesItsIcon() {
		click(R.id.location);
		assertEquals(R.drawable.locationac, icon(R.id.location));
		click(R.id.location);
		assertEquals(R.drawable.locationpas, icon(R.id.location));
	}

	@Test
	public void zoomButtonShowsZoomRowWhoseControlsZoomInAndOut() {
		click(R.id.zoom);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_zoom).getVisibility());
		zoomControl("zoomIn").performClick();
		assertEquals(8, map.getZoomLevel());
		// Lets 500 ms of clock pass so zoom-out starts from a finished zoom-in.
		frames(500);
		zoomControl("zoomOut").performClick();
		assertEquals(7, map.getZoomLevel());
		click(R.id.zoom);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_zoom).getVisibility());
	}

	@Test
	public void zoomControlsStopAtTileSourceMaximum() {
		click(R.id.zoom);
		// Without a cap, 13 clicks from zoom 7 would reach 20; stopping at 18 means the last two
		// clicks do nothing.
		for (int i = 0; i < 13; i++) {
			zoomControl("zoomIn").performClick();
			// Lets each zoom step finish before the next click.
			frames(500);
		}
		assertEquals(18, map.getZoomLevel());
	}

	@Test
	public void releasingBrightnessBarWritesSettingAndWindowAndHidesBar() throws Exception {
		// Touching at 75% of the bar's width should land well above the floor of 20.
		int written = releaseBrightnessBarAt(0.75f);
		assertTrue(written > 20);
		assertEquals(((SeekBar) activity.findViewById(R.id.sb_brightbar)).getProgress(), written);
		assertEquals(View.GONE, activity.findViewById(R.id.sb_brightbar).getVisibility());
	}

	@Test
	public void brightnessBarNeverWritesLessThan20() throws Exception {
		// A touch at the far left would give 0, so 20 shows the lower clamp.
		assertEquals(20, releaseBrightnessBarAt(0));
	}

	@Test
	public void locationUpdateMovesMapUntilDestroy() {
		Location paris = new Location(LocationManager.GPS_PROVIDER);
		paris.setLatitude(48.858);
		paris.setLongitude(2.294);
		paris.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// Sends the fix to every listener registered with the shadow location manager.
		shadowOf(manager).simulateLocation(paris);
		// Leaves time for the map to move to the new centre.
		frames(2000);
		// 48.858 degrees × 1e6 = 48858000 E6, within the one-pixel tolerance used above.
		assertEquals(48858000, map.getMapCenter().getLatitudeE6(), 11000);
		assertEquals(2294000, map.getMapCenter().getLongitudeE6(), 11000);
		controller.destroy();
		// The activity itself is the registered listener, and destroy must remove it.
		assertFalse(shadowOf(manager).getLocationUpdateListeners().contains(activity));
	}

	@Test
	public void messageShowsToastAndMessageButtonShowsItAgain() throws Exception {
		message("Ann|Go|left|now|fast");
		assertEquals(1, ShadowToast.shownToastCount());
		// Fields are split on "|": the first is the sender and the other four are joined with no
		// separator into "Goleftnowfast".
		assertEquals("Sender: Ann\nMessage: Goleftnowfast", toastText());
		click(R.id.message);
		// The message button shows the last message again, raising the toast count from 1 to 2.
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void messageButtonShowsNoToastBeforeAnyMessage() {
		click(R.id.message);
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void messageWithFewerPartsShowsPaddedWithNothing() throws Exception {
		// With only two fields, the missing parts add nothing to the text.
		message("Bob|hi");
		assertEquals("Sender: Bob\nMessage: hi", toastText());
	}

	@Test
	public void readingsRestyleTextColoursAndTileStyle() throws Exception {
		// 25 identical records fill every slot, so both averages equal the record's values.
		readings(25, "2&1");
		assertEquals(37593, style());
		assertEquals(21f, ((TextView) activity.findViewById(R.id.name)).getTextSize(), 0.01);
		assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.name)).getCurrentTextColor());
	}

	@Test
	public void averageRoundsOverAll25Slots() throws Exception {
		// Empty slots count as zero: four motion-3 records give 12/25 = 0.48, which rounds to 0,
		// so the style is unchanged.
		readings(4, "3&0");
		assertEquals(37554, style());
		// A fifth motion-3 record gives 15/25 = 0.6, rounding to 1.
		readings(1, "3&0");
		assertEquals(37587, style()); // motion 1
		// Light 12/25 = 0.48 rounds to 0; motion (15 + 12)/25 = 1.08 stays 1.
		readings(12, "1&1");
		assertEquals(37587, style());
		// Light 13/25 = 0.52 rounds to 1, changing the style again.
		readings(1, "1&1");
		assertEquals(37588, style()); // light 1
	}

	@Test
	public void malformedOrOutOfRangeRecordsChangeNothing() throws Exception {
		readings(1, "9&9");
		readings(1, "a&b");
		readings(1, "3& ");
		// The 12 valid records alone give 12/25 = 0.48, rounding to 0; had "9&9" counted, light
		// would be 21/25 = 0.84, and "3& " would push motion to 15/25 = 0.6, either of which
		// changes the style.
		readings(12, "1&1");
		assertEquals(37554, style());
	}

	@Test
	public void motionLevelPicksToastParts() throws Exception {
		// At motion level 3, only the first part of the message body ("Go") is shown.
		readings(25, "3&2");
		message("Cy|Go|left|now|fast");
		assertEquals("Sender: Cy\nMessage: Go", toastText());
	}

	@Test
	public void lightLevelStepsBrightness() throws Exception {
		readings(25, "0&2");
		// From the starting value 128, light level 2 leaves the setting at 130.
		assertEquals(130, Settings.System.getInt(activity.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS));
		// The window brightness mirrors the setting as a 0–1 fraction: 130/255.
		assertEquals(130 / 255f, activity.getWindow().getAttributes().screenBrightness, 0.001);
	}

	@Test
	public void topMotionLevelGrowsButtonsAndHidesBothBarsAndLevel2BringsThemTo90() throws Exception {
		readings(25, "3&0");
		// Lets the button resize and bar hiding play out before checking.
		frames(1500);
		assertButtonSize(100);
		assertEquals(View.GONE, activity.findViewById(R.id.informationBar).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.frameButtonBar).getVisibility());
		// With 13 newer records at motion 2 and the other 12 slots still at 3, motion averages
		// 62/25 = 2.48, which rounds to 2.
		readings(13, "2&0");
		// Level 3 hid the button bar, so it is reopened here.
		click(R.id.openButtonBar);
		frames(1500);
		assertButtonSize(90);
	}

	private void assertButtonSize(int size) {
		for (int id : new int[] { R.id.message, R.id.brightness, R.id.zoom, R.id.location,
				R.id.enemy, R.id.alias }) {
			assertEquals(size, activity.findViewById(id).getLayoutParams().width);
			assertEquals(size, activity.findViewById(id).getLayoutParams().height);
		}
	}

	/**
	 * Reuse lets each test rebind the port right after the previous test closed it; the timeout
	 * bounds accept().
	 */
	private static ServerSocket listen(int port) throws IOException {
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.setSoTimeout(5000);
		// Binds to loopback only, where the app connects.
		server.bind(new InetSocketAddress("127.0.0.1", port));
		return server;
	}

	private void readings(int times, String record) throws Exception {
		// Records go out back to back with nothing between them, and the count tells send() how
		// many handled records to wait for.
		send(context, record.repeat(times), times);
	}

	private void message(String text) throws Exception {
		// Unlike readings, each message ends with a newline.
		send(messages, text + "\n", 1);
	}

	/** Sends records and waits until the activity's handler has taken them. */
	private void send(Socket socket, String data, int records) throws Exception {
		socket.getOutputStream().write(data.getBytes(StandardCharsets.UTF_8));
		socket.getOutputStream().flush();
		handled += records;
		long end = System.currentTimeMillis() + 5000;
		// Idles the main looper every 5 ms so the handler runs work posted by the app's socket
		// threads; after 5 s it stops waiting and the assertion below fails.
		while (ShadowLog.getLogsForTag("delideli").size() < handled
				&& System.currentTimeMillis() < end) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(handled, ShadowLog.getLogsForTag("delideli").size());
	}

	/** Advances the clock; with real draw traversals Robolectric draws the frames in between. */
	private static void frames(long millis) {
		ShadowLooper.idleMainLooper(millis, MILLISECONDS);
	}

	/**
	 * Opens the bar, taps it at a fraction of its width and returns the brightness setting,
	 * checking first that the window matches it divided by 255.
	 */
	private int releaseBrightnessBarAt(float fraction) throws Exception {
		click(R.id.brightness);
		frames(100);
		SeekBar bar = (SeekBar) activity.findViewById(R.id.sb_brightbar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		long now = SystemClock.uptimeMillis();
		float x = fraction * bar.getWidth(), y = bar.getHeight() / 2f;
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		int written = Settings.System.getInt(activity.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS);
		assertEquals(written / 255f, activity.getWindow().getAttributes().screenBrightness, 0.001);
		return written;
	}

	private void assertLayerToggles(int button, int overlay, int active, int passive) {
		click(button);
		assertTrue(map.getOverlays().get(overlay).isEnabled());
		assertEquals(active, icon(button));
		click(button);
		assertFalse(map.getOverlays().get(overlay).isEnabled());
		assertEquals(passive, icon(button));
	}

	private void assertArrowClickTurns(int arrow, int bar, int visibility, int arrowIcon) {
		click(arrow);
		assertEquals(visibility, activity.findViewById(bar).getVisibility());
		assertEquals(arrowIcon, icon(arrow));
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	/**
	 * The zoom row holds platform zoom buttons whose ids live in the "android" package, so they
	 * are resolved through system Resources; an unmatched name gives a null view.
	 */
	private View zoomControl(String name) {
		return activity.findViewById(R.id.layout_zoom)
				.findViewById(Resources.getSystem().getIdentifier(name, "id", "android"));
	}

	/**
	 * Returns the resource id that the ImageView's current drawable was created from, so icons can
	 * be compared with R.drawable ids.
	 */
	private int icon(int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Assumes the map's tile source is a CloudmadeTileSource; any other source makes the cast
	 * throw.
	 */
	private int style() {
		return ((CloudmadeTileSource) map.getTileProvider().getTileSource()).getStyle();
	}

	/**
	 * Throws if no toast has been shown yet; it reads the text view inside the toast's view.
	 */
	private static String toastText() {
		Toast toast = ShadowToast.getLatestToast();
		return ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
	}
}
