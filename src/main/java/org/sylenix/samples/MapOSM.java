/*
 * Runs one map screen that changes its own look based on context readings and text messages
 * arriving through a Handler. In onCreate it builds the osmdroid MapView, a 3×4 grid of Cloudmade
 * tile styles, two marker overlays, a custom toast and the button bars, then starts two helper
 * objects that post strings to mainHandler. A string of the form "motion&light" goes into 25-slot
 * rolling arrays. changeContext averages those arrays and, when an average moves, restyles the
 * text, nudges zoom and screen brightness, resizes the buttons by animation and swaps the tile
 * style. A string containing "|" is shown as a message in the toast, trimmed to suit the current
 * motion level.
 */
package org.sylenix.samples;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import java.util.ArrayList;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.CloudmadeTileSource;
import org.osmdroid.tileprovider.util.CloudmadeUtil;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class MapOSM extends Activity implements LocationListener {

	private MapView mapView;
	private MapController mapController;

	public TextView informationText = null;

	FrameLayout informationBar = null;
	RelativeLayout buttonBar = null;

	/**
	 * Marker icons for the two overlays: bubbleIcon for enemy items and greenBubble for alias
	 * items.
	 */
	private Bitmap bubbleIcon;
	private Bitmap greenBubble;

	private Handler mainHandler;

	/**
	 * Toast text built from the last "|" message, cut to the number of parts allowed at the
	 * current motion level.
	 */
	private String sndr_context;

	/**
	 * Last GPS position in E6 units, set in onLocationChanged and used as the animateTo target.
	 */
	private GeoPoint point;

	private ImageView openInfoBar = null;
	private ImageView openButtonBar = null;

	private SeekBar brightbar;
	/**
	 * Brightness on the 0–255 scale used by Settings.System.SCREEN_BRIGHTNESS; it is divided by
	 * 255f to get the window's 0–1 screenBrightness.
	 */
	private int brightness;
	private ContentResolver cResolver;
	private Window window;

	private ImageView enemyButton;
	private ImageView aliasButton;
	private ImageView message_button;
	private ImageView brightness_button;
	private ImageView zoom_button;
	private ImageView locationButton;
	private RelativeLayout buttonLayout;

	ImageView toastImage;

	/**
	 * The overlays start disabled and are switched on and off by the enemy and alias buttons, not
	 * removed from the map.
	 */
	private ItemizedIconOverlay<OverlayItem> enemyOverlay;
	private ItemizedIconOverlay<OverlayItem> aliasOverlay;

	private ResourceProxy mResourceProxy;
	/**
	 * Backing lists for enemyOverlay and aliasOverlay, filled once in onCreate before the overlays
	 * are built from them.
	 */
	final ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
	final ArrayList<OverlayItem> itemsAlias = new ArrayList<OverlayItem>();

	/**
	 * Toggle flags flipped by their buttons; enemyShown and aliasShown also drive setEnabled on
	 * the overlays.
	 */
	public boolean locationShown = false;
	public boolean enemyShown = false;
	public boolean aliasShown = false;

	Toast toast;
	View toast_layout;

	TextView message_text;
	ZoomControls zoomControls;

	int infoTextColor = Color.BLACK;
	/**
	 * Pieces of the last "|" message. The array always has at least five entries, so
	 * changeStyleMotion and the handler can read indexes 0 to 4 without a bounds check; unused
	 * slots hold "".
	 */
	String[] dividedMessage = { "", "", "", "", "" };
	private int repeat = 1;

	LayoutInflater inflater;

	private Animation slide;
	private Animation animScale;
	private Animation unscale;
	/**
	 * Target button width and height in pixels, chosen by decideButtons and applied to the six
	 * buttons only when the scale or unscale animation ends.
	 */
	private int size = 70;

	/**
	 * Rolling windows of the last 25 motion and light readings. getAverage always divides by 25,
	 * so zeroed slots pull the average down until the window has filled.
	 */
	private int[] motionArray = new int[25];
	private int[] lightArray = new int[25];
	/**
	 * Averages most recently applied by changeContext; a new average is compared with these to
	 * decide whether to restyle.
	 */
	private int lastMotionValue = 0;
	private int lastLightValue = 0;
	/**
	 * Next slot of motionArray and lightArray to overwrite, kept in 0..24 by addArrays.
	 */
	private int index = 0;

	/**
	 * Tile styles indexed as styles[light][motion], so light is 0–2 and motion 0–3; the handler's
	 * bounds check uses these dimensions.
	 */
	private CloudmadeTileSource[][] styles = new CloudmadeTileSource[3][4];

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		mResourceProxy = new DefaultResourceProxyImpl(getApplicationContext());
		// Starts both windows at zero, so the averages, and with them the styles, begin at level
		// 0.
		for (int i = 0; i < 25; i++) {
			motionArray[i] = 0;
			lightArray[i] = 0;
		}
		// initialise all needed graphic components
		enemyButton = (ImageView) findViewById(R.id.enemy);
		aliasButton = (ImageView) findViewById(R.id.alias);
		message_button = (ImageView) findViewById(R.id.message);
		informationBar = (FrameLayout) findViewById(R.id.informationBar);
		buttonBar = (RelativeLayout) findViewById(R.id.frameButtonBar);
		informationText = (TextView) findViewById(R.id.name);
		openInfoBar = (ImageView) findViewById(R.id.openInfoBar);
		openButtonBar = (ImageView) findViewById(R.id.openButtonBar);
		brightness_button = (ImageView) findViewById(R.id.brightness);
		brightbar = (SeekBar) findViewById(R.id.sb_brightbar);
		zoom_button = (ImageView) findViewById(R.id.zoom);
		buttonLayout = (RelativeLayout) findViewById(R.id.button_bar);
		locationButton = (ImageView) findViewById(R.id.location);

		// Scale and unscale animations are loaded once and reused; their listeners, set at the end
		// of onCreate, apply the final button size.
		animScale = AnimationUtils.loadAnimation(this, R.anim.scale);
		unscale = AnimationUtils.loadAnimation(this, R.anim.unscale);
		inflater = getLayoutInflater();
		// The custom toast view holds the message icon and text; changeStyleMotion and
		// changeStyleLight later resize and recolour these same views.
		toast_layout = inflater.inflate(R.layout.toast_layout,
				(ViewGroup) findViewById(R.id.toast_layout_root));

		toastImage = (ImageView) toast_layout.findViewById(R.id.image);
		toastImage.setImageResource(R.drawable.message);

		message_text = (TextView) toast_layout.findViewById(R.id.text);
		message_text.setText("");
		toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(toast_layout);

		// The Cloudmade key and token are fetched before any Cloudmade tile source is set on the
		// map.
		CloudmadeUtil
				.retrieveCloudmadeKey(getApplicationContext());

		CloudmadeUtil.getCloudmadeToken();


		// Each of the 12 cells gets its own tile source with the same name, zoom range 0–18,
		// 256-pixel tiles and ".png" extension; only the style id passed to setStyle differs. Row
		// 0 is light level 0, and columns are motion 0 to 3.
		styles[0][0] = new CloudmadeTileSource("1_1",
				ResourceProxy.string.cloudmade_standard, 0, 18, 256, ".png",
				"http://a.tile.cloudmade.com/%s/%d/%d/%d/%d/%d%s?token=%s");
		styles[0][0].setStyle(37554);

		styles[0][1] = new CloudmadeTileSource("1_1",
				ResourceProxy.string.cloudmade_standard, 0, 18, 256, ".png",
				"http://a.tile.cloudmade.com/%s/%d/%d/%d/%d/%d%s?token=%s");
		styles[0][1].setStyle(37587);
		
		styles[0][2] = new CloudmadeTileSource("1_1",
				ResourceProxy.string.cloudmade_standard, 0, 18, 256, ".png",
				"http://a.tile.cloudmade.com/%s/%d/%d/%d/%d/%d%s?token=%s");
		styles[0][2].setStyle(37594);
		
		styles[0][3] = new CloudmadeTileSource("1_1",
				ResourceProxy.string.cloudmade_standard, 0, 18, 256, ".png",
				"http://a.tile.cloudmade.com/%s/%d/%d/%d/%d/%d%s?token=%s");
		styles[0][3].setStyle(37599);
		
		// Row 1: light level 1, motion 0 to 3.
		styles[1][0] = new CloudmadeTileSource("1_1",
				ResourceProxy.string.cloudmade_standard, 0, 18, 256, ".png",
				"http://a.tile.cloudmade.com/%s/%d/%d/%d/%d/%d%s?token=%s");
		styles[1][0].setStyle(37560);
		
		styles[1][1] = new CloudmadeTileSource("1_1",
				ResourceProxy.string.cloudmade_standard, 0, 18, 256, ".png",
				"http://a.tile.cloudmade.com/%s/%d/%d/%d/%d/%d%s?token=%s");
		styles[1][1].setStyle(37588);
		
		styles[1][2] = new CloudmadeTileSource("1_1",
				ResourceProxy.string.cloudmade_standard, 0, 18, 256, ".png",
				"http://a.tile.cloudmade.com/%s/%d/%d/%d/%d/%d%s?token=%s");
		styles[1][2].setStyle(37593);
		
		styles[1][3] = new CloudmadeTileSource("1_1",
				ResourceProxy.string.cloudmade_standard, 0, 18, 256, ".png",
				"http://a.tile.cloudmade.com/%s/%d/%d/%d/%d/%d%s?token=%s");
		styles[1][3].setStyle(37598);
		
		// Row 2: light level 2, motion 0 to 3.
		styles[2][0] = new CloudmadeTileSource("1_1",
				ResourceProxy.string.cloudmade_standard, 0, 18, 256, ".png",
				"http://a.tile.cloudmade.com/%s/%d/%d/%d/%d/%d%s?token=%s");
		styles[2][0].setStyle(37567);
		
		styles[2][1] = new CloudmadeTileSource("1_1",
				ResourceProxy.string.cloudmade_standard, 0, 18, 256, ".png",
				"http://a.tile.cloudmade.com/%s/%d/%d/%d/%d/%d%s?token=%s");
		styles[2][1].setStyle(37591);
		styles[2][2] = new CloudmadeTileSource("1_1",
				ResourceProxy.string.cloudmade_standard, 0, 18, 256, ".png",
				"http://a.tile.cloudmade.com/%s/%d/%d/%d/%d/%d%s?token=%s");
		styles[2][2].setStyle(37597);
		
		styles[2][3] = new CloudmadeTileSource("1_1",
				ResourceProxy.string.cloudmade_standard, 0, 18, 256, ".png",
				"http://a.tile.cloudmade.com/%s/%d/%d/%d/%d/%d%s?token=%s");
		styles[2][3].setStyle(37603);
		
		
		

		// set map-view and map-controller
		mapView = (MapView) findViewById(R.id.myMap);
		mapController = mapView.getController();

		// styles[0][0] matches the initial lastLightValue and lastMotionValue of 0, so
		// changeContext starts from a consistent state.
		mapView.setTileSource(styles[0][0]);
		mapController.setZoom(7);

		// The values are in millionths of a degree (E6), latitude first. This local shadows the
		// field point, and the same GeoPoint is both the start centre and Enemy-X's position.
		GeoPoint point = new GeoPoint(51496994, -134733);
		mapController.setCenter(point);
		
		// Equal old and new values apply the level-0 text sizes and colours without zooming or
		// changing brightness. changeStyleLight still writes the current system brightness back
		// and sets it on the window.
		changeStyleMotion(0, 0);
		changeStyleLight(0, 0);
		decideButtons(0, 0);
		
		// Both bitmaps must be decoded before the BitmapDrawables that the overlays use as default
		// markers are created.
		bubbleIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.bubble);
		greenBubble = BitmapFactory.decodeResource(getResources(),
				R.drawable.bubblegreen);

		BitmapDrawable drawableBubble = new BitmapDrawable(bubbleIcon);
		BitmapDrawable drawableGreenBubble = new BitmapDrawable(greenBubble);

		// Four sample enemy markers; their GeoPoints use the same E6 units as the map centre.
		items.add(new OverlayItem("Enemy-X", "SampleDescription", point));
		items.add(new OverlayItem("Enemy-Y", "SampleDescription",
				new GeoPoint(51656884, -136737)));
		items.add(new OverlayItem("Enemy-Z", "SampleDescription",
				new GeoPoint(55746774, -147728)));
		items.add(new OverlayItem("Enemy-W", "SampleDescription",
				new GeoPoint(58836664, -148719)));

		// Four sample alias markers, drawn with the green bubble.
		itemsAlias.add(new OverlayItem("Alias-A", "SampleDescription",
				new GeoPoint(52495994, -124173)));
		itemsAlias.add(new OverlayItem("Alias-B", "SampleDescription",
				new GeoPoint(54494994, -155243)));
		itemsAlias.add(new OverlayItem("Alias-C", "SampleDescription",
				new GeoPoint(56493994, -176353)));
		itemsAlias.add(new OverlayItem("Alias-D", "SampleDescription",
				new GeoPoint(59492994, -187463)));

		// A tap or long press on a marker fills informationText with the title, latitude E6
		// labelled X and longitude E6 labelled Y, then opens the info bar. A single tap returns
		// true to consume the event; a long press returns false.
		this.enemyOverlay = new ItemizedIconOverlay<OverlayItem>(items,
				drawableBubble,
				new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
					@Override
					public boolean onItemSingleTapUp(final int index,
							final OverlayItem item) {
						// For example, an item at GeoPoint(51656884, -136737) shows "X: 51656884"
						// and "Y: -136737".
						String information = new String();
						information = information.concat("\n\n");
						information = information.concat(" NAME: \n\n");
						information = information.concat("    ");
						information = information.concat(item.mTitle).concat(
								"\n\n");
						information = information.concat(" COORDINATES: \n\n");
						information = information.concat("    X: ");
						information = information.concat(
								Integer.toString(item.mGeoPoint.getLatitudeE6())).concat("\n\n");
						information = information.concat("    Y: ");
						information = information.concat(
								Integer.toString(item.mGeoPoint.getLongitudeE6())).concat("\n");

						informationText.setText(information);
						informationBar.setVisibility(View.VISIBLE);
						openInfoBar.setImageResource(R.drawable.larrow);
						return true;
					}

					@Override
					public boolean onItemLongPress(final int index,
							final OverlayItem item) {
						// Same text as a single tap, except for an extra space before "NAME:".
						String information = new String();
						information = information.concat("\n\n");
						information = information.concat("  NAME: \n\n");
						information = information.concat("    ");
						information = information.concat(item.mTitle).concat(
								"\n\n");
						information = information.concat(" COORDINATES: \n\n");
						information = information.concat("    X: ");
						information = information.concat(
								Integer.toString(item.mGeoPoint.getLatitudeE6())).concat("\n\n");
						information = information.concat("    Y: ");
						information = information.concat(
								Integer.toString(item.mGeoPoint.getLongitudeE6())).concat("\n");

						informationText.setText(information);
						informationBar.setVisibility(View.VISIBLE);
						openInfoBar.setImageResource(R.drawable.larrow);
						return false;
					}
				}, mResourceProxy);

		// Same layout of information text as enemyOverlay, built over itemsAlias with the green
		// marker.
		this.aliasOverlay = new ItemizedIconOverlay<OverlayItem>(
				itemsAlias, drawableGreenBubble,
				new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
					@Override
					public boolean onItemSingleTapUp(final int index,
							final OverlayItem item) {
						String information = new String();
						information = information.concat("\n\n");
						information = information.concat(" NAME: \n\n");
						information = information.concat("    ");
						information = information.concat(item.mTitle).concat(
								"\n\n");
						information = information.concat(" COORDINATES: \n\n");
						information = information.concat("    X: ");
						information = information.concat(
								Integer.toString(item.mGeoPoint.getLatitudeE6())).concat("\n\n");
						information = information.concat("    Y: ");
						information = information.concat(
								Integer.toString(item.mGeoPoint.getLongitudeE6())).concat("\n");

						informationText.setText(information);
						informationBar.setVisibility(View.VISIBLE);
						openInfoBar.setImageResource(R.drawable.larrow);
						return true;
					}

					@Override
					public boolean onItemLongPress(final int index,
							final OverlayItem item) {
						String information = new String();
						information = information.concat("\n\n");
						information = information.concat(" NAME: \n\n");
						information = information.concat("    ");
						information = information.concat(item.mTitle).concat(
								"\n\n");
						information = information.concat(" COORDINATES: \n\n");
						information = information.concat("    X: ");
						information = information.concat(
								Integer.toString(item.mGeoPoint.getLatitudeE6())).concat("\n\n");
						information = information.concat("    Y: ");
						information = information.concat(
								Integer.toString(item.mGeoPoint.getLongitudeE6())).concat("\n");

						informationText.setText(information);
						informationBar.setVisibility(View.VISIBLE);
						openInfoBar.setImageResource(R.drawable.larrow);
						return false;
					}
				}, mResourceProxy);

		// Both flags are false here, so the overlays are added disabled and stay hidden until
		// their button is pressed.
		enemyOverlay.setEnabled(enemyShown);
		aliasOverlay.setEnabled(aliasShown);

		mapView.getOverlays().add(this.enemyOverlay);
		mapView.getOverlays().add(this.aliasOverlay);

		// register listener for click on enemys button
		enemyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// Flips the flag, swaps the active or passive icon, and enables or disables the
				// overlay. invalidate is needed so the map redraws without the hidden markers.
				enemyShown = !enemyShown;
				if (enemyShown)
					enemyButton.setImageResource(R.drawable.enemyac);
				else
					enemyButton.setImageResource(R.drawable.enemypas);
				enemyOverlay.setEnabled(enemyShown);
				mapView.invalidate();
			}
		});

		// register listener for click on alias button
		aliasButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				aliasShown = !aliasShown;

				if (aliasShown)
					aliasButton.setImageResource(R.drawable.allyac);
				else
					aliasButton.setImageResource(R.drawable.allypas);
				aliasOverlay.setEnabled(aliasShown);
				mapView.invalidate();
			}
		});

		// Created on the UI thread in onCreate, so handleMessage runs there and may touch views
		// even though the strings come from the two helper objects started below.
		this.mainHandler = new Handler() {
			@Override
			public void handleMessage(final Message inputMessage) {
				// The payload is read through toString, so any object posted as obj is handled as
				// text.
				final String message = inputMessage.obj.toString();   // obj includes the received message
				Log.i("delideli", message);
				// motion defaults to the current applied average, so a "|" message is trimmed for
				// the motion level already in effect.
				int motion = lastMotionValue, light = 0;
				// The "&" test runs first, so any string containing "&" is treated as context, not
				// as a message.
				if (message.contains("&"))     //  contains context information
				{
					String[] levels = message.split("&");   //  splits motion value from light value
					// Input such as "2" alone ("2&" splits to one part) is dropped before parsing.
					if (levels.length < 2)
						return;
					try {
						motion = Integer.parseInt(levels[0]);
						light = Integer.parseInt(levels[1]);
					} catch (final NumberFormatException e) {
						Log.e("Error", "Cannot parse context information");
						return;
					}
					// Values outside styles[light][motion] are dropped before they reach the
					// rolling arrays. For example, "4&0" fails because styles[0].length is 4.
					if (motion < 0 || motion >= styles[0].length || light < 0
							|| light >= styles.length)
						return;

					// For "2&1", slot index gets motion 2 and light 1, then the 25-slot averages
					// are recomputed. From an all-zero window, a steady motion of 2 needs 7
					// readings to lift the average to 1 (14/25 = 0.56 rounds up), and 19 to reach
					// 2 (38/25 = 1.52).
					addArrays(motion, light);
					changeContext();

				} else if (message.contains("|"))  //   if message contains | then it is a real message
				{
					sndr_context = "";
					// The pipe is escaped because split takes a regular expression, in which a
					// bare "|" would match the empty string.
					String[] parts = message.split("\\|");
					// Pads to at least five entries. For example, "A|B|C" gives
					// {"A","B","C","",""}, and at motion 2 the toast reads "Sender: A" then
					// "Message: BC".
					dividedMessage = new String[Math.max(parts.length, 5)];
					for (int i = 0; i < dividedMessage.length; i++)
						dividedMessage[i] = i < parts.length ? parts[i] : "";
					// Higher motion shows fewer message parts: motion 0 joins parts 1–4 and motion
					// 3 only part 1.
					if (motion == 0)
					{
						sndr_context = sndr_context
								.concat("Sender: " + dividedMessage[0]
										+ "\n" + "Message: "
										+ dividedMessage[1] + dividedMessage[2]
										+ dividedMessage[3] + dividedMessage[4]);
					} else if (motion == 1) {
						sndr_context = sndr_context
								.concat("Sender: " + dividedMessage[0]
										+ "\n" + "Message: "
										+ dividedMessage[1] + dividedMessage[2]
										+ dividedMessage[3]);
					} else if (motion == 2) {
						sndr_context = sndr_context
								.concat("Sender: " + dividedMessage[0]
										+ "\n" + "Message: "
										+ dividedMessage[1] + dividedMessage[2]);
					} else if (motion == 3) {
						sndr_context = sndr_context.concat("Sender: "
								+ dividedMessage[0] + "\n" + "Message: "
								+ dividedMessage[1]);
					}

					// The info bar is closed so it does not sit alongside the toast; its arrow is
					// reset to the closed state to match.
					message_text.setText(sndr_context); // put received
														// message in a text
														// view
					informationBar.setVisibility(View.GONE); // close info bar
					openInfoBar.setImageResource(R.drawable.rarrow);
					toast.show(); // make toast
					
				}
			}
		};

		(new MessageHandler(this.mainHandler)).start();
		(new ContextControl(this.mainHandler)).start();

		// register listener for click on message button
		message_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {

				// The message toast is shown again only if some text has already been set.
				if (((String) message_text.getText()).compareTo("") != 0) {
					informationBar.setVisibility(View.GONE);
					openInfoBar.setImageResource(R.drawable.rarrow);
					toast.show();
				}
			}
		});

		// keep info bar invisible untill a user clicks on a balloon
		informationBar.setVisibility(View.GONE);
		informationText.setTextColor(infoTextColor);
		buttonBar.setVisibility(View.VISIBLE);

		// register listener for click on openInfoBar
		openInfoBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// isShown also depends on parent visibility, so the arrow icon is set together
				// with the state it shows.
				if (informationBar.isShown()) {
					informationBar.setVisibility(View.GONE);
					openInfoBar.setImageResource(R.drawable.rarrow);
				} else {
					informationBar.setVisibility(View.VISIBLE);
					openInfoBar.setImageResource(R.drawable.larrow);
				}
			}
		});
		// register listener for click on openButtonBar
		openButtonBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (buttonBar.isShown()) {
					buttonBar.setVisibility(View.GONE);
					openButtonBar.setImageResource(R.drawable.rarrow);
				} else {
					openButtonBar.setImageResource(R.drawable.larrow);
					buttonBar.setVisibility(View.VISIBLE);
				}
			}
		});

		locationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// Only the flag and the button icon change; map following in onLocationChanged
				// runs on its own.
				locationShown = !locationShown;
				if (locationShown)
					locationButton.setImageResource(R.drawable.locationac);
				else
					locationButton.setImageResource(R.drawable.locationpas);
			}
		});

		// ZoomControls are added in code into this layout and start INVISIBLE, so zoom_button
		// toggles the layout rather than the controls.
		final LinearLayout zoomLayout = (LinearLayout) findViewById(R.id.layout_zoom);

		// create object of ZoomControls and add to LinearLayout in xml
		zoomControls = new ZoomControls(this);
		zoomLayout.addView(zoomControls, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		zoomLayout.setVisibility(View.INVISIBLE);

		zoom_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (zoomLayout.getVisibility() == View.INVISIBLE) {
					zoomLayout.setVisibility(View.VISIBLE);
				} else {
					zoomLayout.setVisibility(View.INVISIBLE);
				}
			}
		});

		// canZoomIn and canZoomOut keep the controller within the map view's zoom limits.
		zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (mapView.canZoomIn()) {
					mapController.zoomIn();
				}
			}
		});

		zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (mapView.canZoomOut()) {
					mapController.zoomOut();
				}
			}
		});

		// Arrow keys move the bar by one brightness step.
		brightbar.setKeyProgressIncrement(1);

		// brightness bar stuff
		this.window = getWindow();
		this.cResolver = getContentResolver();
		// If the setting cannot be read, brightness keeps its previous value (0 on first run) and
		// the bar starts there.
		try {
			this.brightness = Settings.System.getInt(this.cResolver,
					Settings.System.SCREEN_BRIGHTNESS);
		} catch (final Settings.SettingNotFoundException e) {
			Log.e("Error", "Cannot access system brightness");
			e.printStackTrace();
		}
		this.brightbar.setProgress(this.brightness);
		this.brightbar
				.setOnSeekBarChangeListener((new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(final SeekBar seekBar) {
						// The value is written only when the drag ends: once to the system
						// setting, then to this window. The bar then hides itself.
						Settings.System.putInt(MapOSM.this.cResolver,
								Settings.System.SCREEN_BRIGHTNESS,
								MapOSM.this.brightness);
						final WindowManager.LayoutParams layoutpars = MapOSM.this.window
								.getAttributes();
						// For example, brightness 128 becomes 128/255 ≈ 0.50.
						layoutpars.screenBrightness = MapOSM.this.brightness / 255f;
						MapOSM.this.window.setAttributes(layoutpars);
						MapOSM.this.brightbar.setVisibility(View.GONE);
					}

					@Override
					public void onStartTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(final SeekBar seekBar,
							final int progress, final boolean fromUser) {
						// Progress at or below 20 is stored as 20, so the screen cannot be set
						// darker than 20/255.
						if (progress <= 20) {
							MapOSM.this.brightness = 20;
						} else {
							MapOSM.this.brightness = progress;
						}
					}
				}));

		this.brightness_button
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						// Shows or hides the brightness bar; onStopTrackingTouch also hides it
						// after a change.
						if (!MapOSM.this.brightbar.isShown()) {
							MapOSM.this.brightbar.setVisibility(View.VISIBLE);
						} else {
							MapOSM.this.brightbar.setVisibility(View.GONE);
						}
					}
				});

		// GPS updates reach onLocationChanged at most about every 1000 ms and after about 500 m of
		// movement; onDestroy unregisters them.
		final LocationManager lm = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);

		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 500, this);

		animScale.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation anim) {
				// The scale animation only changes how the bar is drawn. The real layout size is
				// set here from size after it ends, and requestLayout makes the bar measure again.
				zoom_button.getLayoutParams().width = size;
				zoom_button.getLayoutParams().height = size;
				brightness_button.getLayoutParams().width = size;
				brightness_button.getLayoutParams().height = size;
				message_button.getLayoutParams().width = size;
				message_button.getLayoutParams().height = size;
				enemyButton.getLayoutParams().width = size;
				enemyButton.getLayoutParams().height = size;
				aliasButton.getLayoutParams().width = size;
				aliasButton.getLayoutParams().height = size;
				locationButton.getLayoutParams().width = size;
				locationButton.getLayoutParams().height = size;
				// At the largest size (motion 3) both bars are hidden and their arrows set to the
				// closed state.
				if (size == 100) {
					informationBar.setVisibility(View.GONE);
					buttonBar.setVisibility(View.GONE);
					openInfoBar.setImageResource(R.drawable.rarrow);
					openButtonBar.setImageResource(R.drawable.rarrow);
				}
				buttonBar.requestLayout();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}

		});

		// Same size update as animScale's listener, without hiding any bars.
		unscale.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation anim) {
				zoom_button.getLayoutParams().width = size;
				zoom_button.getLayoutParams().height = size;
				brightness_button.getLayoutParams().width = size;
				brightness_button.getLayoutParams().height = size;
				message_button.getLayoutParams().width = size;
				message_button.getLayoutParams().height = size;
				enemyButton.getLayoutParams().width = size;
				enemyButton.getLayoutParams().height = size;
				aliasButton.getLayoutParams().width = size;
				aliasButton.getLayoutParams().height = size;
				locationButton.getLayoutParams().width = size;
				locationButton.getLayoutParams().height = size;
				buttonBar.requestLayout();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}

		});

	}

	@Override
	protected void onDestroy() {
		// This activity is the GPS listener; removing it stops the updates with the activity.
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(final Location location) {

		if (location != null) {
			final double lat = location.getLatitude();
			final double lng = location.getLongitude();
			// Degrees become E6 integers by multiplying by 1,000,000 and truncating; for example,
			// 51.4969947 gives 51496994.
			point = new GeoPoint((int) (lat * 1000000), (int) (lng * 1000000));
			mapController.animateTo(point);
		}
	}

	@Override
	public void onProviderDisabled(final String provider) {
	}

	@Override
	public void onProviderEnabled(final String provider) {
	}

	@Override
	public void onStatusChanged(final String provider, final int status,
			final Bundle extras) {
	}

	/**
	 * Always reports that no route is shown.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * velocity is the new motion level (0–3) and oldVelocity the one being replaced. Levels
	 * outside 0–3 change neither text size nor message text, but still zoom.
	 */
	private void changeStyleMotion(int oldVelocity, int velocity) {
		String message = "Sender: " + dividedMessage[0] + "\n" + "Message: ";

		// Higher motion gives larger text and toast icon (text 15/20/25/30, icon 50–80 px) and
		// fewer message parts.
		if (velocity == 0)
		{
			message_text.setTextSize(15);
			informationText.setTextSize(15);
			this.toastImage.getLayoutParams().height = 50;
			this.toastImage.getLayoutParams().width = 50;
			message += dividedMessage[1] + dividedMessage[2]
					+ dividedMessage[3] + dividedMessage[4];

		} else if (velocity == 1) {
			message_text.setTextSize(20);
			informationText.setTextSize(18);
			this.toastImage.getLayoutParams().height = 60;
			this.toastImage.getLayoutParams().width = 60;
			message += dividedMessage[1] + dividedMessage[2]
					+ dividedMessage[3];
		} else if (velocity == 2) {
			message_text.setTextSize(25);
			informationText.setTextSize(21);
			this.toastImage.getLayoutParams().height = 70;
			this.toastImage.getLayoutParams().width = 70;
			message += dividedMessage[1] + dividedMessage[2];
		} else if (velocity == 3) {
			message_text.setTextSize(30);
			informationText.setTextSize(24);
			this.toastImage.getLayoutParams().height = 80;
			this.toastImage.getLayoutParams().width = 80;
			message += dividedMessage[1];
		}

		// zoom
		if (velocity > oldVelocity) {
			// The zoom moves one step whatever the size of the change, so 0 to 3 zooms in only
			// once.
			mapController.zoomIn();
		} else if (velocity < oldVelocity) {
			mapController.zoomOut();
		}

		// The toast text is rebuilt only after a message with a non-empty sender has arrived;
		// before that, dividedMessage is all "".
		if (dividedMessage[0].compareTo("") != 0) {
			message_text.setText(message);
		}
	}

	/**
	 * light 0–2 picks the text colour and the background of the toast and info bar. Other values
	 * change only brightness.
	 */
	private void changeStyleLight(int oldLight, int light) {
		if (light == 0) {
			message_text.setTextColor(Color.BLACK);

			toast_layout.setBackgroundColor(Color.argb(100, 51, 153, 204));
			informationBar.setBackgroundColor(Color.argb(100, 51, 153, 204));
			informationText.setTextColor(Color.BLACK);

		} else if (light == 1) {
			message_text.setTextColor(Color.WHITE);

			toast_layout.setBackgroundColor(Color.argb(200, 0, 0, 0));
			informationBar.setBackgroundColor(Color.argb(200, 0, 0, 0));
			informationText.setTextColor(Color.WHITE);

		} else if (light == 2) {
			message_text.setTextColor(Color.rgb(139, 0, 0));

			toast_layout.setBackgroundColor(Color.argb(200, 238, 238, 238));
			informationBar.setBackgroundColor(Color.argb(200, 238, 238, 238));
			informationText.setTextColor(Color.rgb(139, 0, 0));

		}

		// The current system brightness is read again each time, so any change made through the
		// seek bar is the base for the nudge below.
		this.window = getWindow();
		this.cResolver = getContentResolver();
		try {
			this.brightness = Settings.System.getInt(this.cResolver,
					Settings.System.SCREEN_BRIGHTNESS);

		} catch (Settings.SettingNotFoundException e) {
			Log.e("Error", "Cannot access system brightness");
			e.printStackTrace();
		}

		// brightness
		if (light > oldLight) {
			// Each light change moves brightness by exactly one step of 255, whatever the size of
			// the change; for example, 120 becomes 121, or 121/255 ≈ 0.475 for the window.
			brightness++;     
		} else if (light < oldLight) {
			brightness--;      
		}
		// Written to both the system setting and this window so that the two agree, as in
		// onStopTrackingTouch.
		Settings.System.putInt(this.cResolver, Settings.System.SCREEN_BRIGHTNESS,
				this.brightness);
		final WindowManager.LayoutParams layoutpars = this.window
				.getAttributes();
		layoutpars.screenBrightness = this.brightness / 255f;
		this.window.setAttributes(layoutpars);

	}

	/**
	 * Writes the pair into the same slot of both arrays, so the two windows always cover the same
	 * 25 readings.
	 */
	private void addArrays(int velocity, int light) {
		motionArray[index] = velocity;
		lightArray[index] = light;
		index++;
		// Wraps after slot 24, so the oldest reading is overwritten next.
		if (index == 25)
			index = 0;

	}

	/**
	 * Always averages all 25 slots, including zeros not yet overwritten.
	 */
	private int getAverage(int[] array) {
		double sum = 0;
		for (int i = 0; i < 25; i++) {
			sum += array[i];
		}
		// Rounds half up; for example, thirteen 1s and twelve 0s give 13/25 = 0.52, which becomes
		// 1.
		return (int) Math.round(sum / 25);
	}

	/**
	 * Motion and light are handled separately, but the tile source is swapped once if either
	 * changed, from styles[lastLightValue][lastMotionValue] after both updates.
	 */
	private void changeContext() {
		boolean change = false;
		int newMotion = getAverage(motionArray);
		int newLight = getAverage(lightArray);

		// The old and new values are passed before lastMotionValue is updated, because
		// changeStyleMotion and decideButtons decide direction from the difference.
		if (newMotion != lastMotionValue) {
			changeStyleMotion(lastMotionValue, newMotion);
			// The argument order is new value first, then previous, as decideButtons expects.
			decideButtons(newMotion, lastMotionValue);

			lastMotionValue = newMotion;
			change = true;
		}

		if (newLight != lastLightValue) {
			changeStyleLight(lastLightValue, newLight);
			lastLightValue = newLight;
			change = true;
		}
		if (change)
			mapView.setTileSource(styles[lastLightValue][lastMotionValue]);
	}

	/**
	 * Equal values do nothing. On the way up the target button size is 80, 90 or 100 for motion 1,
	 * 2 or 3. On the way down it is 70, 80 or 90 for motion 0, 1 or 2. size is read when the scale
	 * or unscale animation ends.
	 */
	private void decideButtons(int motionValue, int previousValue) {

		// On the way down, d is passed to decButtonSize. For example, 2 → 1 gives d = 0.83 and
		// size 80; 2 → 0 gives d = 0.66 and size 70.
		if (motionValue < previousValue) {

			int dif = previousValue - motionValue;
			float d = 0f;
			// Only previous values 1–3 are handled. From 3, d stays 0 for each target, and 3 → 2
			// sets only size 90.
			if (previousValue == 1) {
				d = 0.8f;
				size = 70;
			} else if (previousValue == 2) {
				if (motionValue == 1) {
					d = 0.83f;
					size = 80;
				} else {
					d = 0.66f;
					size = 70;
				}
			} else if (previousValue == 3) {
				if (motionValue == 2)
					size = 90;
				else if (motionValue == 1) {
					d = 0.0f;
					size = 80;
				} else {
					d = 0.0f;
					size = 70;
				}
			}

			decButtonSize(d, dif);
		} else if (motionValue > previousValue) {

			// On the way up, for example, 0 → 1 gives d = 1.25 and size 80, and 0 → 2 gives d =
			// 1.5 and size 90.
			int dif = motionValue - previousValue;
			float d = 0f;
			if (motionValue == 1) {
				d = 1.25f;
				size = 80;
			} else if (motionValue == 2) {
				if (previousValue == 1) {
					d = 1.2f;
					size = 90;
				} else {
					d = 1.5f;
					size = 90;
				}
			} else if (motionValue == 3) {
				// For motion 3, every previous value ends with d = 1.0 and size 100, because the
				// if/else after the first test sets both in either branch.
				if (previousValue == 2)
					size = 100;
				if (previousValue == 1) {
					d = 1.0f;
					size = 100;
				} else {
					d = 1.0f;
					size = 100;
				}
			}

			setButtonsSize(d, dif);
		}

	}

	/**
	 * The repeat argument is not read. The slide moves the open arrow right by 20% of the bar's
	 * right edge in pixels; for example, right = 500 moves it 100 px over 1000 ms after a 200 ms
	 * delay.
	 */
	private void setButtonsSize(final float d, final int repeat) {
		int right=buttonBar.getRight();
		
		slide = new TranslateAnimation(0, (float) (right*0.2), 0, 0);
		slide.setDuration(1000);
		slide.setStartOffset(200);


		// reset lets the shared animation run again. setDuration runs after scaleCurrentDuration,
		// so the duration ends at 1000 ms.
		animScale.reset();
		animScale.scaleCurrentDuration(d);
		animScale.setDuration(1000);
		animScale.setInterpolator(new DecelerateInterpolator());
		// The arrow's old slide is cleared before the new one starts, so the two do not stack.
		buttonBar.startAnimation(animScale);
		openButtonBar.clearAnimation();
		openButtonBar.startAnimation(slide);
		

	}

	/**
	 * Mirror of setButtonsSize: the arrow slides back from 20% of the bar's right edge to 0, and
	 * the unscale animation runs on the bar.
	 */
	private void decButtonSize(final float d, final int repeat) {
		int right=buttonBar.getRight(); 
		slide = new TranslateAnimation((float) (right*0.2), 0, 0, 0);
		slide.setDuration(1000);
		slide.setStartOffset(200);
		unscale.reset();
		unscale.scaleCurrentDuration(d);
		unscale.setDuration(1000);
		unscale.setInterpolator(new DecelerateInterpolator());
		// When unscale ends, its listener applies the smaller size chosen in decideButtons.
		buttonBar.startAnimation(unscale);
		openButtonBar.clearAnimation();
		openButtonBar.startAnimation(slide);

	}

}
