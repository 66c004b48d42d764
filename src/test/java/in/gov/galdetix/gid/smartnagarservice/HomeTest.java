/*
 * Tests HomeActivity against a fresh server with a GPS fix set before each test. Only some tests
 * log in, so the others see the logged-out behaviour. The tests cover location status from the
 * network provider when GPS is off, loading vehicles and the login check on Get Jobs, and the
 * dialog when there are no vehicles. They also cover the drawer screens, logout clearing prefs and
 * stored images, and the switch to Hindi.
 */
package in.gov.galdetix.gid.smartnagarservice;

import static in.gov.galdetix.gid.smartnagarservice.AppRun.HOME_LAT;
import static in.gov.galdetix.gid.smartnagarservice.AppRun.HOME_LON;
import static in.gov.galdetix.gid.smartnagarservice.AppRun.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;


@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Rule
    public final AppRun.Server server = new AppRun.Server();

    @Before
    public void device() throws Exception {
        // No login happens here, unlike in AssignedJobsTest. The spinner test relies on that to
        // get the "Not Registered" dialog.
        AppRun.fix(HOME_LAT, HOME_LON, 12f);
    }

    @Test
    public void gpsOffShowsTheEnableDialogAndTheNetworkFixesAreUsedFromTheFirst() {
        LocationManager lm = (LocationManager) AppRun.app().getSystemService(Context.LOCATION_SERVICE);
        // fix() enabled GPS, so it is switched off again and the network provider is enabled
        // instead.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        HomeActivity home = AppRun.start(HomeActivity.class, new Intent());
        assertEquals("Enable GPS", shadowOf(AppRun.dialog()).getTitle().toString());
        // The simulated network fix reaches Home only after the main looper is idled. Its status
        // text then shows the latitude to five decimals, "18.53000".
        shadowOf(lm).simulateLocation(AppRun.location(LocationManager.NETWORK_PROVIDER, 18.53, 73.86, 20f));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TextView) home.findViewById(R.id.locationStatus)).getText().toString().contains("18.53000"));
    }

    @Test
    public void getVehiclesFillsTheSpinnerAndGetJobsNeedsALogin() throws Exception {
        HomeActivity home = AppRun.start(HomeActivity.class, new Intent());
        Spinner vehicles = (Spinner) home.findViewById(R.id.spVehicle);
        home.findViewById(R.id.getVehiclesButton).performClick();
        waitUntil(() -> vehicles.getVisibility() == View.VISIBLE);
        // The sample data has two vehicles, and the first is shown as its type and registration
        // joined by a dash.
        assertEquals(2, vehicles.getCount());
        assertEquals("Tipper-MH12AB1234", vehicles.getItemAtPosition(0));
        home.findViewById(R.id.getJobsButton).performClick();
        assertEquals("Not Registered", shadowOf(AppRun.dialog()).getTitle().toString());
    }

    @Test
    public void noVehiclesGivesTheNoJobsDialog() throws Exception {
        File data = File.createTempFile("novehicles", ".json");
        // The data file has empty cities, vehicles, jobs and bins, so the vehicle request comes
        // back with nothing.
        Files.write(data.toPath(), "{\"cities\":[],\"vehicles\":[],\"jobs\":[],\"bins\":[]}".getBytes());
        server.restartWith(data.getPath());
        HomeActivity home = AppRun.start(HomeActivity.class, new Intent());
        home.findViewById(R.id.getVehiclesButton).performClick();
        // The dialog appears after the async response, so the test waits for both its presence and
        // its message.
        waitUntil(() -> AppRun.dialog() != null && "No Jobs".equals(shadowOf(AppRun.dialog()).getMessage().toString()));
    }

    @Test
    public void myAccountShowsTheLoginAndLogOutClearsIt() throws Exception {
        AppRun.loggedIn(server);
        SQLStorage storage = new SQLStorage(AppRun.app()).open();
        // One image node is stored first, so that the check after logout has something that should
        // have been removed.
        storage.entryImageNode(new ImageNode("104", "report/104.jpg", "18.5", "73.8", "20261215093000", "NA", "Dry", "c", "1", "8"));
        storage.close();
        HomeActivity home = AppRun.start(HomeActivity.class, new Intent());
        // With a login, drawer position 3 opens MyAccount. Without one, the same position opens
        // LoginActivity, as drawerOpensHelpAboutAndLogin shows.
        AppRun.clickItem((ListView) home.findViewById(R.id.left_drawer), 3);
        MyAccount account = AppRun.startedNext(home, MyAccount.class);
        assertEquals("Asha", ((TextView) account.findViewById(R.id.tvName)).getText().toString());
        assertEquals("asha@example.org", ((TextView) account.findViewById(R.id.tvEmail)).getText().toString());
        assertEquals(AppRun.MOBILE, ((TextView) account.findViewById(R.id.tvMobile)).getText().toString());

        shadowOf(home).clickMenuItem(R.id.action_logout);
        AppRun.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.startedNext(home, LoginActivity.class);
        // The default is true, so a false result shows that logout actually wrote LoginKey as
        // false.
        assertFalse(AppRun.app().getSharedPreferences("LoginPrefs", 0).getBoolean("LoginKey", true));
        storage = new SQLStorage(AppRun.app()).open();
        // clearDB is expected to return 0 here, because logout should already have emptied the
        // stored images.
        assertEquals(0, storage.clearDB());
        storage.close();
    }

    @Test
    public void drawerOpensHelpAboutAndLogin() {
        HomeActivity home = AppRun.start(HomeActivity.class, new Intent());
        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        // Positions 4 and 5 open Help and About, the latter through Acknowledgment.
        AppRun.clickItem(drawer, 4);
        assertEquals("Help", AppRun.startedNext(home, HelpActivity.class).getTitle().toString());
        AppRun.clickItem(drawer, 5);
        assertEquals("About", AppRun.startedNext(home, Acknowledgment.class).getTitle().toString());
        AppRun.clickItem(drawer, 3);
        AppRun.startedNext(home, LoginActivity.class);
    }

    @Test
    public void languageFromHomeRestartsInHindi() {
        HomeActivity home = AppRun.start(HomeActivity.class, new Intent());
        AppRun.chooseHindi(home);
        // Choosing a language makes Home start itself again, and the new instance shows its text
        // in Hindi.
        HomeActivity again = AppRun.startedNext(home, HomeActivity.class);
        assertEquals("काम लें", ((TextView) again.findViewById(R.id.takeJobsButton)).getText().toString());
    }
}
