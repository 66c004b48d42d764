/*
 * Tests AssignedJobs against the local server with a logged-in user at the home fix. The first
 * test goes from Home's vehicle choice to the plotted map, then to a job's timeline. The second
 * opens the screen directly for a vehicle with nothing assigned.
 */
package in.gov.galdetix.gid.smartnagarservice;

import static in.gov.galdetix.gid.smartnagarservice.AppRun.HOME_LAT;
import static in.gov.galdetix.gid.smartnagarservice.AppRun.HOME_LON;
import static in.gov.galdetix.gid.smartnagarservice.AppRun.waitUntil;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class AssignedJobsTest {
    @Rule
    public final AppRun.Server server = new AppRun.Server();

    @Before
    public void device() throws Exception {
        AppRun.fix(HOME_LAT, HOME_LON, 12f);
        AppRun.loggedIn(server);
    }

    @Test
    public void chosenVehicleShowsItsRouteJobsAndBinsAndAJobOpensItsTimeline() throws Exception {
        HomeActivity home = AppRun.start(HomeActivity.class, new Intent());
        home.findViewById(R.id.getJobsButton).performClick();
        // Get Jobs with no vehicle chosen only shows a toast and starts nothing.
        assertEquals("No Vehicle Selected", ShadowToast.getTextOfLatestToast());
        Spinner vehicles = (Spinner) home.findViewById(R.id.spVehicle);
        home.findViewById(R.id.getVehiclesButton).performClick();
        // Waits until the async vehicle list has filled the spinner and set the first vehicle, "1"
        // in the sample data.
        waitUntil(() -> vehicles.getVisibility() == View.VISIBLE && home.vehicleno != null);
        assertEquals("1", home.vehicleno);
        home.findViewById(R.id.getJobsButton).performClick();
        AssignedJobs assigned = AppRun.startedNext(home, AssignedJobs.class);
        GoogleMap map = AppRun.map(assigned, R.id.assignedMap);
        // Markers arrive only after the background fetch and onPostExecute, so the test waits for
        // them.
        waitUntil(() -> !map.getMarkers().isEmpty());
        assertEquals(18.52000, AppRun.marker(map, "Start").getPosition().latitude, 1e-9);
        assertEquals(73.85900, AppRun.marker(map, "Destination").getPosition().longitude, 1e-9);
        assertEquals(2, map.getMarkers().stream().filter(m -> m.getTitle().equals("Waypoint")).count());
        // Job 104 has the orange hue (30) and job 105 the yellow hue (60), as the status colours
        // give them.
        assertEquals(30f, AppRun.marker(map, "(104)").getHue(), 0);
        assertEquals(60f, AppRun.marker(map, "(105)").getHue(), 0);
        // Start, destination and two waypoints make four markers. The other four are the vehicle's
        // jobs and bins.
        assertEquals(8, map.getMarkers().size());

        map.clickMarker(AppRun.marker(map, "(105)"));
        ReportTimeline timeline = AppRun.startedNext(assigned, ReportTimeline.class);
        // The timeline's mode is the TAG that setupReportBundle put under ACTIONPURPOSE.
        assertEquals("AssignedJobs", timeline.timelineMode);
        assertEquals("105", timeline.imageId);
    }

    @Test
    public void aVehicleWithNothingAssignedSaysNoRecord() throws Exception {
        // These literal extra names must match the VEHICLENO and MOBILE string resources that
        // AssignedJobs reads, or the request would carry null values.
        Intent intent = new Intent(AppRun.app(), AssignedJobs.class).putExtra("KeyVehicleNo", "99").putExtra("KeymobileNumber", AppRun.MOBILE);
        AppRun.start(AssignedJobs.class, intent);
        waitUntil(() -> "No record found".equals(ShadowToast.getTextOfLatestToast()));
    }
}
