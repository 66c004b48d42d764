/*
 * Robolectric test of taking a job. With a logged-in user on the local server and a fixed
 * location, it opens TakeJobs from the home screen and lets a fix and the nearby-jobs fetch finish
 * before the map is ready. Then it reads the markers kept by the stub map. It taps one job marker
 * twice: first to open its timeline, then to take it. Last, it checks the take against the server
 * directly.
 */
package in.gov.galdetix.gid.smartnagarservice;

import static in.gov.galdetix.gid.smartnagarservice.AppRun.HOME_LAT;
import static in.gov.galdetix.gid.smartnagarservice.AppRun.HOME_LON;
import static in.gov.galdetix.gid.smartnagarservice.AppRun.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class TakeJobsTest {
    /**
     * The server the app talks to; its base URL also serves the direct requests at the end of the
     * test.
     */
    @Rule
    public final AppRun.Server server = new AppRun.Server();

    @Before
    public void device() throws Exception {
        AppRun.fix(HOME_LAT, HOME_LON, 12f);
    }

    /**
     * Counts plotted markers whose title contains part, so 0 means no marker for that job is on
     * the map.
     */
    static long titled(GoogleMap map, String part) {
        return map.getMarkers().stream().filter(m -> m.getTitle().contains(part)).count();
    }

    @Test
    public void nearbyJobsAndBinsArePlottedAndOneIsTaken() throws Exception {
        AppRun.loggedIn(server);
        HomeActivity home = AppRun.start(HomeActivity.class, new Intent());
        home.findViewById(R.id.takeJobsButton).performClick();
        // a fix, then the nearby jobs, both before the map is ready
        ActivityController<TakeJobs> controller = AppRun.created(home, TakeJobs.class);
        TakeJobs take = controller.get();
        take.onLocationChanged(AppRun.location(LocationManager.GPS_PROVIDER, HOME_LAT, HOME_LON, 8f));
        // Blocks until the nearby jobs have arrived, so they are in place when the map becomes
        // ready.
        waitUntil(() -> take.imageNodes != null);
        // The stub map fragment hands over its map only once it is resumed, so the markers are
        // plotted during this chain.
        controller.start().postCreate(null).resume().visible();
        GoogleMap map = AppRun.map(take, R.id.allTagsMap);
        assertEquals(4, map.getMarkers().size());
        // reported jobs within 200 m only; the bins with their icons
        assertEquals(1, titled(map, "(101)"));
        assertEquals(1, titled(map, "(102)"));
        assertEquals(0, titled(map, "(103)"));
        assertTrue(AppRun.marker(map, "(Shivaji Road)").hasBitmapIcon());
        take.findViewById(R.id.seeAllJobs).performClick();
        // Showing all jobs leaves the same four markers here.
        assertEquals(4, map.getMarkers().size());

        Marker job = AppRun.marker(map, "(101)");
        map.clickMarker(job);
        // The job marker's dialog has two choices: item 0 opens the timeline, and item 1 takes the
        // job.
        assertEquals(2, AppRun.dialog().getListView().getCount());
        shadowOf(AppRun.dialog()).clickOnItem(0);
        ReportTimeline timeline = AppRun.startedNext(take, ReportTimeline.class);
        assertEquals("TakeJobs", timeline.timelineMode);

        map.clickMarker(AppRun.marker(map, "(101)"));
        shadowOf(AppRun.dialog()).clickOnItem(1);
        waitUntil(() -> "Job Added!".equals(ShadowToast.getTextOfLatestToast()));
        waitUntil(() -> titled(map, "(101)") == 0 && titled(map, "(102)") == 1);
        assertTrue(AppRun.get(server.getBase() + "cleanerjobs.php?mobile=" + AppRun.MOBILE).contains("\"101\""));
        // The server refuses a second take with 409 because the job is no longer at status 0.
        assertEquals(409, AppRun.post(server.getBase() + "status.php", "id=101&status_code=0&mobile=1112223334&time=1"));
    }
}
