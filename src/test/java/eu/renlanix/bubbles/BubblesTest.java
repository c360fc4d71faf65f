/*
 * Checks the app's behaviour under Robolectric at a fixed 360dp by 640dp configuration. Before
 * each test, launch builds Bubbles, takes the BubScreen from the content view and works out its
 * grid of 64-pixel cells and the margins that centre it. Tests send taps and presses as touch
 * events, draw the screen into a fresh bitmap and compare each cell's centre pixel with the centre
 * pixel of a raw image. Every MediaPlayer is recorded as it is made, so tests can read the sound
 * state.
 */
package eu.renlanix.bubbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs each job of the app from Bubbles and its real layout, reading the pixels that BubScreen
 * draws. Robolectric's default graphics copy the bubble images but fill no background rect.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class BubblesTest {
	/**
	 * Holds every player in creation order; the tests expect three per screen.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();
	private ActivityController<Bubbles> controller;
	private Bubbles bubbles;
	private BubScreen screen;
	/**
	 * Set in launch from the view's pixel size.
	 */
	private int columns, rows, xofs, yofs;

	@Before
	public void launch() {
		// The host's set-up: Robolectric opens only media that it has been told of.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		// Records each player so the tests can inspect it.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		controller = Robolectric.buildActivity(Bubbles.class).setup();
		bubbles = controller.get();
		// This cast assumes BubScreen is the root of the layout.
		screen = (BubScreen) ((ViewGroup) bubbles.findViewById(android.R.id.content)).getChildAt(0);
		// For a view 360 pixels wide: 5 columns, with 360 % 64 = 40 left over, so xofs = 20.
		columns = screen.getWidth() / 64;
		rows = screen.getHeight() / 64;
		xofs = screen.getWidth() % 64 / 2;
		yofs = screen.getHeight() % 64 / 2;
	}

	@Test
	public void startShowsACentredSheetOfIntactBubbles() {
		Bitmap drawn = draw();
		// The margins must be nonzero so the pixels just outside the grid lie inside the view.
		assertTrue(xofs > 0 && yofs > 0);
		assertEveryCell(drawn, raw(R.raw.bubble_full));
		// A 0 pixel means nothing was drawn there, because the bitmap starts transparent and no
		// background is filled.
		assertEquals(0, drawn.getPixel(xofs - 1, yofs + 32));
		assertEquals(0, drawn.getPixel(xofs + 32, yofs - 1));
		assertEquals(0, drawn.getPixel(xofs + columns * 64 + 10, yofs + 32));
	}

	@Test
	public void recreatingTheScreenReleasesItsPlayers() {
		controller.recreate();
		// Recreating adds a second screen's three players, and the first screen's three must have
		// reached END.
		assertEquals(6, players.size());
		for (MediaPlayer player : players.subList(0, 3)) {
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		}
	}

	@Test
	public void tapPopsTheBubbleWithASound() {
		// The point (xofs + 104, yofs + 74) is off-centre but still falls in column 1, row 1,
		// since 104 / 64 = 1 and 74 / 64 = 1.
		tap(xofs + 64 + 40, yofs + 64 + 10);
		Bitmap drawn = draw();
		// Any of the six broken images is accepted.
		assertTrue(broken().contains(cell(drawn, 1, 1)));
		assertEquals(raw(R.raw.bubble_full), cell(drawn, 0, 1));
		assertTrue(players.get(0).isPlaying());
		assertFalse(players.get(1).isPlaying());
	}

	@Test
	public void threeSoundsOverlapAndAFourthPopIsSilent() {
		// Pops columns 0 to 3 of the top row, so the screen needs at least four columns.
		for (int i = 0; i < 4; i++) {
			tap(xofs + i * 64 + 32, yofs + 32);
		}
		// The fourth pop creates no new player while all three are still playing.
		assertEquals(3, players.size());
		for (MediaPlayer player : players) {
			assertTrue(player.isPlaying());
		}
		assertTrue(broken().contains(cell(draw(), 3, 0)));
	}

	@Test
	public void tapInTheLeftOrTopMarginChangesNothing() {
		// One pixel left of the first column, then one pixel above the first row.
		tap(xofs - 1, yofs + 32);
		tap(xofs + 32, yofs - 1);
		assertEveryCell(draw(), raw(R.raw.bubble_full));
		assertFalse(players.get(0).isPlaying());
	}

	@Test
	public void sheetDoneShowsTheFaceAndTheNextTapBringsBubblesBack() {
		for (int i = 0; i < columns; i++) {
			for (int j = 0; j < rows; j++) {
				tap(xofs + i * 64 + 32, yofs + j * 64 + 32);
			}
		}
		Bitmap drawn = draw();
		// Above, at and below the centre, all within the round face when it is centred.
		int reach = screen.getWidth() * 4 / 9;
		for (int dy = -reach; dy <= reach; dy += reach) {
			assertEquals(raw(R.raw.icon_blue_face), drawn.getPixel(screen.getWidth() / 2, screen.getHeight() / 2 + dy));
		}
		tap(xofs + 32, yofs + 32);
		assertEveryCell(draw(), raw(R.raw.bubble_full));
	}

	@Test
	public void longPressBringsANewSheet() {
		tap(xofs + 32, yofs + 32);
		// A press with no release; advancing the main looper past the long-press timeout lets the
		// view's long-press fire.
		touch(MotionEvent.ACTION_DOWN, xofs + 96, yofs + 32);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		assertEveryCell(draw(), raw(R.raw.bubble_full));
	}

	@Test
	public void aboutInTheMenuOpensTheAboutScreen() {
		// Identifier 0 matches the About item, because menu.add without an ID gives it ID 0.
		assertTrue(bubbles.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, Menu.NONE, 0));
		Intent started = shadowOf(bubbles).getNextStartedActivity();
		assertEquals(BubbleAbout.class.getName(), started.getComponent().getClassName());
		BubbleAbout about = Robolectric.buildActivity(BubbleAbout.class, started).setup().get();
		TextView text = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(about.getString(R.string.about_text), text.getText().toString());
	}

	private void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Each event is new, and its down time equals its event time.
		screen.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private Bitmap draw() {
		// ARGB_8888 pixels start at 0, so any pixel left undrawn reads 0.
		Bitmap drawn = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(drawn));
		return drawn;
	}

	private int cell(Bitmap drawn, int i, int j) {
		return drawn.getPixel(xofs + i * 64 + 32, yofs + j * 64 + 32);
	}

	private void assertEveryCell(Bitmap drawn, int colour) {
		for (int i = 0; i < columns; i++) {
			for (int j = 0; j < rows; j++) {
				assertEquals(colour, cell(drawn, i, j));
			}
		}
	}

	private int raw(int id) {
		Bitmap image = BitmapFactory.decodeResource(bubbles.getResources(), id);
		// The centre pixel of the image stands for that image when it is compared with drawn
		// cells.
		return image.getPixel(image.getWidth() / 2, image.getHeight() / 2);
	}

	private List<Integer> broken() {
		return List.of(raw(R.raw.bubble_broken1), raw(R.raw.bubble_broken2), raw(R.raw.bubble_broken3),
				raw(R.raw.bubble_broken4), raw(R.raw.bubble_broken5), raw(R.raw.bubble_broken6));
	}
}
