/*
 * Provides the test helpers that drive the app under Robolectric. A local AppServer is started on
 * the sample data for each test, and shadows grant location permission, set a GPS fix and switch
 * the network. loggedIn signs a user up and verifies them on that server, then writes the prefs
 * the screens read. waitUntil pumps the main looper so background tasks can deliver results.
 * start, startedNext and created build the activities that the app itself starts.
 */
package in.gov.galdetix.gid.smartnagarservice;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import appserver.AppServer;

/** What the device and the user do in a run: the server, a location fix, the network, waiting, taps. */
final class AppRun {
    static final String MOBILE = "9876543210";
    /**
     * Device position used by the tests. JobsTakenTest moves it 0.01 degrees north to leave a
     * job's range.
     */
    static final double HOME_LAT = 18.52040, HOME_LON = 73.85670;

    static AppServer startServer() throws Exception {
        return AppServer.start("stubs/server/sample-data.json", AppServer.DEFAULT_PORT);
    }

    /** The server stand-in with the sample data, fresh for each test. */
    static final class Server extends ExternalResource {
        AppServer running;

        @Override
        protected void before() throws Throwable {
            // JUnit runs before() ahead of each test and after() once it ends, so every test sees
            // freshly loaded sample data.
            running = startServer();
        }

        @Override
        protected void after() {
            running.stop();
        }

        void restartWith(String dataFile) throws Exception {
            // The old server is stopped before a new one starts on the same port. running then
            // refers to the new server, so getBase, otpSentTo and after() all act on it.
            running.stop();
            running = AppServer.start(dataFile, AppServer.DEFAULT_PORT);
        }

        String getBase() {
            return running.getBase();
        }

        String otpSentTo(String mobile) {
            return running.otpSentTo(mobile);
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The device: location permission, GPS on with this fix as the last known one. */
    static void fix(double lat, double lon, float accuracy) {
        // Permissions are granted before GPS is enabled, so an activity that checks permission
        // before asking for a location finds both in place.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(LocationManager.GPS_PROVIDER, lat, lon, accuracy));
    }

    static Location location(String provider, double lat, double lon, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        // The fix is stamped with the current time rather than left at zero.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    static void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Passing false sets no active network, which is what an offline ConnectivityManager
        // reports. Passing true gives a connected Wi-Fi network.
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** A user who signed up and logged in with the server, as LoginActivity leaves the prefs. */
    static void loggedIn(Server server) throws Exception {
        // Signs up with type 0, after which the server records an OTP for the number. The next
        // request sends that OTP back with type 1 to verify it.
        post(server.getBase() + "login.php", "name=Asha&mob=" + MOBILE + "&email=asha@example.org&key=GET_VERIFIED&type=0");
        post(server.getBase() + "login.php", "mob=" + MOBILE + "&otp=" + server.otpSentTo(MOBILE) + "&type=1");
        app().getSharedPreferences("LoginPrefs", 0).edit().putBoolean("LoginKey", true).putBoolean("UserSignedIn", true)
                .putString("UserName", "Asha").putString("UserMobile", MOBILE).putString("UserEmail", "asha@example.org")
                .putString("userCity", "Pune").putString("userCityURL", server.getBase() + "pune/").commit();
    }

    static int post(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // With output enabled, HttpURLConnection sends the form as a POST.
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        // Reading the response code makes the request go out. The caller gets the code, and
        // loggedIn ignores it.
        return connection.getResponseCode();
    }

    static String get(String url) throws Exception {
        return new String(bytes(url), StandardCharsets.UTF_8);
    }

    static byte[] bytes(String url) throws Exception {
        try (java.io.InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** Asserts that the server holds a picture of that job and status in about this colour. */
    static void assertPicture(Server server, String id, String status, int colour) throws Exception {
        // The server renders the job's picture for the given status. The status is part of the
        // query, so a picture is only found once the upload has moved the job to that status.
        byte[] bytes = bytes(server.getBase() + "thumb.php?id=" + id + "&status_code=" + status);
        android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // Shifts 0, 8 and 16 compare blue, green and red, leaving alpha out. Each channel may
        // differ by up to 16 to absorb JPEG drift, so for rgb(200,30,30) a pixel of (190,40,25)
        // still passes.
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs(((pixel >> shift) & 0xff) - ((colour >> shift) & 0xff)) > 16) {
                throw new AssertionError("picture " + Integer.toHexString(pixel) + " is not " + Integer.toHexString(colour));
            }
        }
    }

    /** Runs the main looper until the condition holds (background work and HTTP answers arrive). */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Allows 15 seconds in total. If the condition never holds, the test fails with "timed out
        // waiting".
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            // Idling runs the main-thread work queued so far, such as onPostExecute. The condition
            // is checked only after that.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            // The short sleep gives background threads and the server time to answer before the
            // looper is idled again.
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting");
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, postCreate, resume and visible, so its
        // map fragment is attached and shown.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static <T extends Activity> T startedNext(Activity from, Class<T> type) {
        // Pending main-thread work is run first so that an activity start posted from a click is
        // recorded.
        shadowOf(Looper.getMainLooper()).idle();
        // Reading the next started intent consumes it, so each started screen can be taken only
        // once.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + next);
        }
        return start(type, next);
    }

    /** The screen that the activity started, created but not yet shown: its map is not ready yet. */
    static <T extends Activity> ActivityController<T> created(Activity from, Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        // Only onCreate runs here, and the caller drives the rest of the lifecycle itself.
        // JobsTakenTest uses this to deliver data before the map exists.
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).create();
    }

    static GoogleMap map(Activity activity, int fragmentId) {
        return ((MapFragment) activity.getFragmentManager().findFragmentById(fragmentId)).getMap();
    }

    static Marker marker(GoogleMap map, String titlePart) {
        // Returns the first marker whose title contains the text, so "(104)" finds a job whatever
        // prefix its title has.
        for (Marker m : map.getMarkers()) if (m.getTitle() != null && m.getTitle().contains(titlePart)) return m;
        throw new AssertionError("no marker " + titlePart + " among " + map.getMarkers().size());
    }

    static AlertDialog dialog() {
        // Null when no alert dialog has been shown yet, which is why HomeTest checks for null
        // before reading it.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The language dialog from the activity's menu: Hindi is chosen and stored. */
    static void chooseHindi(Activity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_change_language);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.Spinner) dialog.findViewById(R.id.spinnerlanguage)).setSelection(1);
        dialog.findViewById(R.id.changeLanguage).performClick();
        // The choice is read from the default shared preferences under "LANG", not from
        // LoginPrefs.
        if (!"hi".equals(android.preference.PreferenceManager.getDefaultSharedPreferences(app()).getString("LANG", ""))) {
            throw new AssertionError("the language is not stored");
        }
    }

    static void clickItem(ListView list, int position) {
        shadowOf(list).performItemClick(position);
    }
}
