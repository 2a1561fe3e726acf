/*
 * Robolectric tests of the four-page flipper screen, driven by synthetic touch sequences fed to
 * the activity. A helper reads the start of the incoming page's animation to tell a push from the
 * right from a push from the left. Before each test, every public String field of AppStrings is
 * emptied, so the screen runs without the texts the launcher would load. One test then checks that
 * MainActivity still starts with its title after the flipper has run.
 */
package com.renrarex.mystock;

import static com.renrarex.mystock.Screens.okShown;
import static com.renrarex.mystock.Screens.text;
import static com.renrarex.mystock.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import app.ads.AppStrings;

/**
 * The flipper screen: flings move between its four pages with the push animations, the price and
 * share buttons take a number from the keypad, and the home item and Back close it.
 */
@RunWith(RobolectricTestRunner.class)
public class FlipperTest {
    @Rule
    public AppSandbox sandbox = new AppSandbox();

    /** The host starts this screen in a fresh process, where no launcher has loaded the texts. */
    @Before
    public void freshProcessTexts() throws Exception {
        // Reflection sets each static String field to "", which clears any text left in AppStrings
        // by an earlier screen.
        for (Field field : AppStrings.class.getFields()) {
            if (field.getType() == String.class) field.set(null, "");
        }
    }

    /** Drags a finger across the screen from one x to another within 40 ms. */
    static void fling(FlipperActivity activity, float fromX, float toX) {
        // All three events share one down time and are 20 ms apart at y = 300, so only the x
        // distance and the speed differ between flings.
        long start = SystemClock.uptimeMillis();
        activity.onTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        activity.onTouchEvent(MotionEvent.obtain(start, start + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        activity.onTouchEvent(MotionEvent.obtain(start, start + 40, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    /** Where the animation starts, as a share of the parent's width (1 = from the right). */
    static float startShift(Animation animation) {
        // The view and its parent are both 100 wide, so the x translation in pixels divided by 100
        // gives the share of the parent's width.
        animation.initialize(100, 100, 100, 100);
        Transformation start = new Transformation();
        // Sampling at the animation's own start time gives the offset of the first frame.
        animation.getTransformation(animation.getStartTime(), start);
        float[] values = new float[9];
        start.getMatrix().getValues(values);
        return values[Matrix.MTRANS_X] / 100;
    }

    @Test
    public void flingsTurnThePagesAndTheKeypadWritesTheButtons() {
        FlipperActivity flipper = Robolectric.buildActivity(FlipperActivity.class).setup().get();
        assertEquals("翻頁", flipper.getSupportActionBar().getTitle());
        ViewFlipper pages = flipper.findViewById(R.id.viewflipper);
        assertEquals(4, pages.getChildCount());

        // A drag from right to left (400 → 100) moves to page 1, and the incoming page starts one
        // full width to the right.
        fling(flipper, 400, 100);
        assertEquals(1, pages.getDisplayedChild());
        assertEquals(1f, startShift(pages.getInAnimation()), 0.01);
        fling(flipper, 100, 400);
        // Two drags from left to right starting at page 1 go to page 0 and then wrap to page 3,
        // with the page coming in from the left.
        fling(flipper, 100, 400);
        assertEquals(3, pages.getDisplayedChild());
        assertEquals(-1f, startShift(pages.getInAnimation()), 0.01);
        // A short 100-pixel drag leaves the flipper on page 3.
        fling(flipper, 300, 200);
        assertEquals(3, pages.getDisplayedChild());

        type(flipper, R.id.btnPrice, "125");
        okShown();
        assertEquals("125", text(flipper, R.id.btnPrice));
        type(flipper, R.id.btnShare, "3000");
        okShown();
        assertEquals("3000", text(flipper, R.id.btnShare));
    }

    @Test
    public void homeItemAndBackCloseTheFlipper() {
        FlipperActivity flipper = Robolectric.buildActivity(FlipperActivity.class).setup().get();
        // Clicking the item with id Menu.FIRST must report that it was handled and must finish the
        // activity.
        assertTrue(shadowOf(flipper).clickMenuItem(Menu.FIRST));
        assertTrue(flipper.isFinishing());

        // A second instance checks Back separately, because the first one is already finishing.
        FlipperActivity other = Robolectric.buildActivity(FlipperActivity.class).setup().get();
        assertFalse(other.isFinishing());
        other.onBackPressed();
        assertTrue(other.isFinishing());
    }

    @Test
    public void theAppStillStartsAfterTheFlipperRanFirst() {
        // The flipper runs first with blank texts; the menu built afterwards must still show its
        // own title.
        Robolectric.buildActivity(FlipperActivity.class).setup();

        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("主畫面", text(menu, R.id.textViewTitle));
    }
}
