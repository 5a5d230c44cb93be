/*
 * Starts each activity under Robolectric with no lookup server running and checks what happens
 * without network answers: the launch entry, empty-username toasts, the saved incognito switch,
 * pinch and drag on TouchImageView, and the rating prompt after ten launches. The viewer is always
 * built with a picture address from which the tests expect no picture to arrive, so it stays in
 * its loading state. Gestures are produced by a helper that builds multi-pointer MotionEvents from
 * coordinate pairs and dispatches them.
 */
package com.melvifen.zoomdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The screens as Android starts them, and what they do without the lookup server. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private ViewImageSearch viewImage() {
        // The tests expect no picture from this address, so the progress stays shown and button2
        // stays hidden.
        Intent intent = new Intent(app, ViewImageSearch.class).putExtra("IMAGE_URL", "http://127.0.0.1:9/none.png");
        return Robolectric.buildActivity(ViewImageSearch.class, intent).setup().get();
    }

    @Test
    public void eachScreenStarts() {
        // The package's launch intent must resolve to MainActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(main.findViewById(R.id.editText).isShown());

        // The smallest JSON the grid is fed here: an empty object under "hello".
        Intent grid = new Intent(app, ResultsGrid.class).putExtra("json", "{\"hello\":{}}");
        ResultsGrid results = Robolectric.buildActivity(ResultsGrid.class, grid).setup().get();
        assertEquals(View.GONE, results.findViewById(R.id.gridall).getVisibility());
        assertTrue(results.findViewById(R.id.linlaProgress).isShown());

        ViewImageSearch view = viewImage();
        assertTrue(view.findViewById(R.id.linlaProgress).isShown());
        assertEquals(View.GONE, view.findViewById(R.id.button2).getVisibility());
    }

    @Test
    public void emptySearchAsksForTheUsername() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.editText)).setText(" @ ");
        main.findViewById(R.id.button).performClick();
        assertEquals("Please enter the username first.", ShadowToast.getTextOfLatestToast());

        // Resetting keeps the second check from passing on the first screen's toast.
        ShadowToast.reset();
        ViewImageSearch view = viewImage();
        ((EditText) view.findViewById(R.id.editText)).setText("  ");
        view.findViewById(R.id.button).performClick();
        assertEquals("Please enter the username first.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void incognitoToggleSwapsTheIconAndIsSaved() {
        ViewImageSearch view = viewImage();
        ImageView eye = view.findViewById(R.id.incognito_btn);
        assertEquals(R.drawable.ic_visibility_white_24dp, shadowOf(eye.getDrawable()).getCreatedFromResId());

        eye.performClick();
        assertEquals(R.drawable.ic_visibility_off_white_24dp, shadowOf(eye.getDrawable()).getCreatedFromResId());
        // The default false means that reading true proves the value was written.
        assertTrue(app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getBoolean("incognito", false));
        // A newly built viewer reads the saved preference and shows the off icon at once.
        ImageView next = viewImage().findViewById(R.id.incognito_btn);
        assertEquals(R.drawable.ic_visibility_off_white_24dp, shadowOf(next.getDrawable()).getCreatedFromResId());

        eye.performClick();
        assertEquals(R.drawable.ic_visibility_white_24dp, shadowOf(eye.getDrawable()).getCreatedFromResId());
        // Here the default is true, so reading false proves the switch was saved back.
        assertTrue(!app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getBoolean("incognito", true));
    }

    @Test
    public void pinchZoomsAndDragPans() {
        TouchImageView image = viewImage().findViewById(R.id.fullscreen_image);
        // A 100 px bitmap in a 400 px square view is fitted with a scale of 400 / 100 = 4, read
        // below as before.
        image.setImageBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        image.layout(0, 0, 400, 400);
        float before = values(image)[Matrix.MSCALE_X];

        // The first finger goes down at (150,200).
        touch(image, MotionEvent.ACTION_DOWN, 150, 200);
        // The pointer index, shifted into the action, marks pointer 1 as the new finger. The span
        // is 250 - 150 = 100.
        touch(image, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 200, 250, 200);
        // The span grows to 300 - 100 = 200, so the scale doubles about the midpoint (200,200).
        touch(image, MotionEvent.ACTION_MOVE, 100, 200, 300, 200);
        // Pointer 1 lifts, so pointer 0 stays and the pan restarts from (100,200).
        touch(image, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 300, 200);
        float[] zoomed = values(image);
        assertEquals(before * 2, zoomed[Matrix.MSCALE_X], 0.01);

        // One finger moves from (100,200) to (130,180), a translation of +30 and -20.
        touch(image, MotionEvent.ACTION_MOVE, 130, 180);
        float[] panned = values(image);
        assertEquals(zoomed[Matrix.MTRANS_X] + 30, panned[Matrix.MTRANS_X], 0.01);
        assertEquals(zoomed[Matrix.MTRANS_Y] - 20, panned[Matrix.MTRANS_Y], 0.01);
    }

    @Test
    public void ratingDialogShowsOnTheTenthLaunch() {
        // The launch count persists in preferences across the activities built here. Launches 1 to
        // 9 show nothing, and the tenth must show the prompt.
        for (int launch = 1; launch < 10; launch++) {
            Robolectric.buildActivity(MainActivity.class).setup();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    private static float[] values(ImageView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values;
    }

    private static void touch(View view, int action, float... xy) {
        // Coordinates come in x,y pairs, one pair per pointer.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Ids run 0 to count-1, so pointer ids match their indexes.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Each event is built fresh with equal down and event times and unit precision, then
        // dispatched so it reaches onTouchEvent.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
