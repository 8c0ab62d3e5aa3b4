package org.sylenix.samples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.view.View;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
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
	private int handled;
	private MapOSM activity;
	private MapView map;

	@Before
	public void startWithServer() throws IOException {
		contextServer = listen(12011);
		messageServer = listen(12012);
		Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS, 128);
		activity = Robolectric.buildActivity(MapOSM.class).setup().get();
		map = (MapView) activity.findViewById(R.id.myMap);
		context = contextServer.accept();
		messages = messageServer.accept();
	}

	@After
	public void stopServer() throws IOException {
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
		assertEquals(37554, style());
		assertEquals(View.GONE, activity.findViewById(R.id.informationBar).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_zoom).getVisibility());
		assertFalse(map.getOverlays().get(0).isEnabled());
		assertFalse(map.getOverlays().get(1).isEnabled());
	}

	@Test
	public void motionLevelPicksToastParts() throws Exception {
		readings(25, "3&2");
		message("Cy|Go|left|now|fast");
		assertEquals("Sender: Cy\nMessage: Go", toastText());
	}

	@Test
	public void lightLevelStepsBrightness() throws Exception {
		readings(25, "0&2");
		assertEquals(130, Settings.System.getInt(activity.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS));
		assertEquals(130 / 255f, activity.getWindow().getAttributes().screenBrightness, 0.001);
	}

	private static ServerSocket listen(int port) throws IOException {
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.setSoTimeout(5000);
		server.bind(new InetSocketAddress("127.0.0.1", port));
		return server;
	}

	private void readings(int times, String record) throws Exception {
		send(context, record.repeat(times), times);
	}

	private void message(String text) throws Exception {
		send(messages, text + "\n", 1);
	}

	/** Sends records and waits until the activity's handler has taken them. */
	private void send(Socket socket, String data, int records) throws Exception {
		socket.getOutputStream().write(data.getBytes(StandardCharsets.UTF_8));
		socket.getOutputStream().flush();
		handled += records;
		long end = System.currentTimeMillis() + 5000;
		while (ShadowLog.getLogsForTag("delideli").size() < handled
				&& System.currentTimeMillis() < end) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(handled, ShadowLog.getLogsForTag("delideli").size());
	}

	private int style() {
		return ((CloudmadeTileSource) map.getTileProvider().getTileSource()).getStyle();
	}

	private static String toastText() {
		Toast toast = ShadowToast.getLatestToast();
		return ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
	}
}
