package org.sylenix.samples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.tilesource.CloudmadeTileSource;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapOSMTest {

	@Test
	public void startShowsLondonAtZoom7WithFirstStyleAndBarsClosed() {
		MapOSM activity = Robolectric.buildActivity(MapOSM.class).setup().get();
		MapView map = (MapView) activity.findViewById(R.id.myMap);
		assertEquals(7, map.getZoomLevel());
		IGeoPoint center = map.getMapCenter();
		assertEquals(51496994, center.getLatitudeE6(), 11000); // one pixel at zoom 7
		assertEquals(-134733, center.getLongitudeE6(), 11000); // one pixel at zoom 7
		assertEquals(37554, (int) ((CloudmadeTileSource) map.getTileProvider().getTileSource()).getStyle());
		assertEquals(View.GONE, activity.findViewById(R.id.informationBar).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_zoom).getVisibility());
		assertFalse(map.getOverlays().get(0).isEnabled());
		assertFalse(map.getOverlays().get(1).isEnabled());
	}
}
