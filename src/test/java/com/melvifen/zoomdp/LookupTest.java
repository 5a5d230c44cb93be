/*
 * Runs each test against a fresh local profile server and points the app at it through system
 * properties before any activity is built. Robolectric then drives the screens: searching from the
 * main screen, the results grid, the single-picture screen with its search, save and profile
 * actions, and the failure toasts. Network answers arrive on other threads and are delivered
 * through the main looper, so the helpers advance that looper until a condition holds. Several
 * tests stop the server partway through to turn the same request into a connection failure.
 */
package com.melvifen.zoomdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import profileserver.ProfileServer;

/** The jobs that reach the profile server, through the replacement server in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class LookupTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ProfileServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and base() reports the real one. The data
        // folder is resolved from the working directory.
        server = new ProfileServer(0, Paths.get("stubs/profileserver"));
        // Both addresses are set to the server's /api/ path before any activity is built, so every
        // lookup in the test reaches this server.
        System.setProperty("lookup.url", server.base() + "api/");
        System.setProperty("profile.url", server.base() + "api/");
    }

    @After
    public void stopServer() {
        // Stopping the server frees the port for the next test. Calling stop again after a test
        // already stopped the server is expected to be harmless here.
        server.stop();
    }

    /** Drives the main looper until the condition holds, as loopj and Picasso deliver there. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 300 rounds, each advancing looper time by 30 ms and sleeping 10 ms of real
        // time so background threads can finish. If the condition is still false afterwards, the
        // assertion fails the test.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private Intent next(Activity activity) throws InterruptedException {
        // Peeking first leaves the intent in place, so the following get takes it rather than
        // something started later.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void waitForToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private MainActivity search(String typed) {
        // A new MainActivity is built for each search. The click is made without waiting, so
        // callers wait for its outcome themselves.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.editText)).setText(typed);
        main.findViewById(R.id.button).performClick();
        return main;
    }

    private ViewImageSearch viewImage(Intent intent) {
        return Robolectric.buildActivity(ViewImageSearch.class, intent).setup().get();
    }

    private ViewImageSearch loaded(String picture, String profile) throws InterruptedException {
        ViewImageSearch view = viewImage(new Intent(app, ViewImageSearch.class)
                .putExtra("IMAGE_URL", server.base() + "pictures/" + picture).putExtra("PROFILE", profile));
        // The test treats button2 becoming visible as the sign that the picture has loaded.
        waitFor(() -> view.findViewById(R.id.button2).getVisibility() == View.VISIBLE);
        return view;
    }

    @Test
    public void knownUserOpensTheResults() throws Exception {
        // The leading space, the @ and the inner space must be dropped, because only
        // users/anna.json exists for " @an na " to reach.
        Intent results = next(search(" @an na "));
        assertEquals(ResultsGrid.class.getName(), results.getComponent().getClassName());
        JSONObject hello = new JSONObject(results.getStringExtra("json")).getJSONObject("hello");
        // The server replaces {base} in the user data with its own address, so this URL includes
        // the random port.
        assertEquals(server.base() + "pictures/anna.png", hello.getString("profile_pic_url_hd"));
        // The progress dialog was shown while waiting, and the answer dismissed it.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void failedLookupsToast() throws Exception {
        search("nobody");
        waitForToast("User not found :( .Please enter correct username.");

        // After the server stops, the same kind of search fails to connect, which produces a
        // different toast from an unknown user.
        server.stop();
        search("anna");
        waitForToast("Server not reachable. Please try after some time");
    }

    @Test
    public void gridShowsProfilePictureThenEachPictureAndOpensOne() throws Exception {
        Intent intent = next(search("anna"));
        ResultsGrid results = Robolectric.buildActivity(ResultsGrid.class, intent).setup().get();
        // The grid must still be hidden at 900 ms and visible by 1000 ms, which pins the reveal
        // delay to that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(View.GONE, results.findViewById(R.id.gridall).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, results.findViewById(R.id.gridall).getVisibility());
        assertEquals(View.GONE, results.findViewById(R.id.linlaProgress).getVisibility());

        GridView grid = results.findViewById(R.id.gridView1);
        String[] pictures = {"anna.png", "anna-1.png", "anna-2.png"};
        // Three cells are expected: the profile picture first, then the two other pictures.
        assertEquals(pictures.length, grid.getAdapter().getCount());
        View cell = null;
        // The loop leaves cell pointing at the last cell, index 2, which is the one clicked below.
        for (int i = 0; i < pictures.length; i++) {
            cell = grid.getAdapter().getView(i, null, grid);
            assertEquals(server.base() + "pictures/" + pictures[i], ((TextView) cell.findViewById(R.id.textView3)).getText());
        }
        ImageView picture = cell.findViewById(R.id.imageView1);
        waitFor(() -> picture.getDrawable() != null && picture.getDrawable().getIntrinsicWidth() > 64);
        // The loaded picture is expected to be as wide as half the screen.
        assertEquals(app.getResources().getDisplayMetrics().widthPixels / 2, picture.getDrawable().getIntrinsicWidth());

        cell.performClick();
        Intent open = shadowOf(results).getNextStartedActivity();
        // Writing the intent to a Parcel and reading it back checks that the extras, including the
        // CardContainer list, survive marshalling.
        Parcel parcel = Parcel.obtain();
        open.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        open = Intent.CREATOR.createFromParcel(parcel);
        // Without this class loader the unparcelled list of CardContainer could not be read.
        open.setExtrasClassLoader(CardContainer.class.getClassLoader());
        assertEquals(ViewImageSearch.class.getName(), open.getComponent().getClassName());
        assertEquals(server.base() + "pictures/anna-2.png", open.getStringExtra("IMAGE_URL"));
        assertEquals(server.base() + "pictures/anna-2.png", open.getStringExtra("PROFILE"));
        // 2 is the index of the clicked cell, and -1 would mean the extra is missing.
        assertEquals(2, open.getIntExtra("POSITION", -1));
        assertEquals("check", open.getStringExtra("NAME"));
        ArrayList<CardContainer> cards = open.getParcelableArrayListExtra(RecentGridAdapter.PARCEL);
        // Element 1 of the card list corresponds to anna-1.png, the second grid cell.
        assertEquals(server.base() + "pictures/anna-1.png", cards.get(1).webLink);
        assertEquals(server.base() + "pictures/anna-1.png", cards.get(1).cardName);
    }

    @Test
    public void pictureLoadsAndOpensInAViewer() throws Exception {
        ViewImageSearch view = loaded("ben.png", "ben");
        assertEquals(View.GONE, view.findViewById(R.id.linlaProgress).getVisibility());
        view.findViewById(R.id.button2).performClick();
        Intent viewer = shadowOf(view).getNextStartedActivity();
        // The viewer button hands the picture URL to whatever app handles ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(server.base() + "pictures/ben.png", viewer.getDataString());
    }

    @Test
    public void pictureThatFailsHidesTheProgressOnly() throws Exception {
        // No PROFILE extra is given, and missing.png gets a 404 from the server.
        ViewImageSearch view = viewImage(new Intent(app, ViewImageSearch.class)
                .putExtra("IMAGE_URL", server.base() + "pictures/missing.png"));
        waitFor(() -> view.findViewById(R.id.linlaProgress).getVisibility() == View.GONE);
        // A failed load still hides the progress, but the viewer button stays hidden.
        assertEquals(View.GONE, view.findViewById(R.id.button2).getVisibility());
    }

    @Test
    public void searchAgainOpensTheProfilePicture() throws Exception {
        ViewImageSearch view = loaded("anna.png", "anna");
        EditText user = view.findViewById(R.id.editText);
        // As on the main screen, " be n" must be cleaned to "ben", here submitted through the
        // keyboard's done action.
        user.setText(" be n");
        user.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Intent again = next(view);
        assertEquals(ViewImageSearch.class.getName(), again.getComponent().getClassName());
        assertEquals(server.base() + "pictures/ben.png", again.getStringExtra("IMAGE_URL"));
        assertEquals("ben", again.getStringExtra("PROFILE"));

        user.setText("nobody");
        view.findViewById(R.id.button).performClick();
        // An unknown user is reported with a shorter text than on the main screen.
        waitForToast("User not found :(");
        // null means no further activity was started for the unknown user.
        assertEquals(null, shadowOf(view).getNextStartedActivity());

        server.stop();
        view.findViewById(R.id.button).performClick();
        waitForToast("Server not reachable. Please try after some time");
    }

    @Test
    public void saveWritesTheShownPicture() throws Exception {
        ViewImageSearch view = loaded("ben.png", "ben");
        view.findViewById(R.id.save).performClick();
        assertEquals("Image Saved", ShadowToast.getTextOfLatestToast());
        // Exactly one file is expected in the folder, so an earlier save would make this count
        // wrong.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "DCIM/InstaZoomer").listFiles();
        assertEquals(1, saved.length);
        byte[] jpeg = Files.readAllBytes(saved[0].toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the bytes really are JPEG, not just the
        // name.
        assertTrue(saved[0].getName().endsWith(".jpg") && jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);
        // The first broadcast is expected to ask the media scanner to index the saved file.
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(saved[0].getPath(), scan.getData().getPath());
    }

    @Test
    public void profileOpensAfterTheInterstitial() throws Exception {
        ViewImageSearch view = loaded("ben.png", "ben");
        view.findViewById(R.id.profile).performClick();
        // next() waits because the profile opens only after the interstitial's close is reported
        // on the main looper.
        Intent profile = next(view);
        assertEquals(Intent.ACTION_VIEW, profile.getAction());
        // The link is built from the PROFILE extra, "ben", and sent to one named package.
        assertEquals("http://www.instagram.com/_u/ben", profile.getDataString());
        assertEquals("com.instagram.android", profile.getPackage());
    }
}
