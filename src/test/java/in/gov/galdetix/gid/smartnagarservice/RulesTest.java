/*
 * Checks the rules beneath the screens. These are when HomeActivity accepts a new GPS fix and when
 * Jobs taken finds a job in range. They are also how JSONParser and JSONRouteParser read jobs,
 * bins and routes, and how SQLStorage keeps fetched jobs apart from work stored on the device. JOB
 * is a format string for one job record whose only slot is the status code, and BIN is one bin
 * record. Parser input is an outer array holding a jobs array and a bins array, and a route
 * response puts a route object before them.
 */
package in.gov.galdetix.gid.smartnagarservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * The status code is the only varying field; the rest is fixed so cases differ only in status.
     */
    static final String JOB = "{\"id\":\"7\",\"pic_path\":\"p\",\"pic_time\":\"20261201000000\",\"latitude\":\"18.5205\",\"longitude\":\"73.8568\","
            + "\"status_code\":\"%s\",\"address\":\"a\",\"garbage_type\":\"Dry\",\"caption\":\"c\",\"taken_time\":\"\",\"site_time\":\"\","
            + "\"final_time\":\"\",\"site_image\":\"\",\"final_image\":\"\",\"feedback\":\"\",\"accuracy\":\"5\",\"assigneddate\":\"\"}";
    static final String BIN = "{\"did\":\"b\",\"area\":\"Ward 3\",\"latitude\":\"18.1\",\"longitude\":\"73.2\",\"type\":\"2\"}";

    /**
     * Only latitude, accuracy and time vary; longitude is fixed.
     */
    static Location fix(double lat, float accuracy, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(73.8567);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }

    @Test
    public void aFixIsTakenWhenMoreAccurateOrMoreThanThreeSecondsNewer() {
        HomeActivity home = AppRun.start(HomeActivity.class, new Intent());
        // First fix at 10000 ms with 12 m accuracy is taken.
        home.location = fix(18.1, 12f, 10000);
        home.updateGPSCoordinates();
        assertEquals(18.1, home.latitude, 0);
        // 20 m is worse than 12 m, and 12000 ms is only 2000 ms newer, so the fix is refused.
        home.location = fix(18.2, 20f, 12000);
        home.updateGPSCoordinates();
        assertEquals("a worse fix 2 s later is refused", 18.1, home.latitude, 0);
        // 4000 ms after the last accepted fix at 10000, a worse fix is taken and its accuracy
        // replaces the old one.
        home.location = fix(18.3, 20f, 14000);
        home.updateGPSCoordinates();
        assertEquals("the same fix 4 s after the last one is taken", 18.3, home.latitude, 0);
        assertEquals(20f, home.accurary, 0);
        // 6 m beats 20 m, so the fix is taken only 500 ms later.
        home.location = fix(18.4, 6f, 14500);
        home.updateGPSCoordinates();
        assertEquals("a more accurate one at once", 18.4, home.latitude, 0);
    }

    @Test
    public void aJobIsInRangeWithinDistancePlusAccuracyAndWhileOpen() throws Exception {
        AppRun.online(false);
        JobsTaken jobsTaken = AppRun.start(JobsTaken.class, new Intent().putExtra("KeyActionPurpose", "HomeActivity"));
        // Index 0 holds a job with status 1 and index 1 one with status 3, both at the same place.
        jobsTaken.allTagsNodes = parser("[[" + String.format(JOB, "1") + "," + String.format(JOB, "3") + "],[]]").getImageNodeFromJson();
        // In range means the distance is within a reach plus the accuracy. At about 67 m, accuracy
        // 20 passes, while accuracy 10 gives the 60 m the message names and fails.
        jobsTaken.latitude = 18.5205 + 0.0006;  // about 67 m north of the jobs
        jobsTaken.longitude = 73.8568;
        jobsTaken.accuracy = 20;
        // The result is the index of the job in range, here 0.
        assertEquals(0, jobsTaken.isJobsWithRange(0));
        assertEquals("a closed job is out", -1, jobsTaken.isJobsWithRange(1));
        jobsTaken.accuracy = 10;
        assertEquals("60 m is not enough", -1, jobsTaken.isJobsWithRange(0));
    }

    static JSONParser parser(String json) {
        JSONParser parser = new JSONParser();
        // completeJson is set directly, so parsing runs without a request.
        parser.completeJson = json;
        return parser;
    }

    @Test
    public void jsonParserReadsJobsAndBinsAndRefusesBadRecords() throws Exception {
        JSONParser good = parser("[[" + String.format(JOB, "2") + "],[" + BIN + "]]");
        ImageNode job = good.getImageNodeFromJson().get(0);
        assertEquals("7", job.getImageId());
        assertEquals("2", job.getStatus());
        assertEquals("5", job.getAccuracy());
        BinNode bin = good.getBinNodeFromJson().get(0);
        assertEquals("18.1", bin.getLat());
        assertEquals("73.2", bin.getLon());
        assertEquals("2", bin.getType());

        // Empty arrays give null, not an empty list.
        assertNull("no jobs is null", parser("[[],[]]").getImageNodeFromJson());
        // One bin without its fields makes the whole bin list null, even with a good bin before
        // it.
        assertNull("one bad bin drops all", parser("[[],[" + BIN + ",{\"did\":\"x\"}]]").getBinNodeFromJson());
        try {
            // A job without its fields throws instead of returning null.
            parser("[[{\"id\":\"1\"}],[]]").getImageNodeFromJson();
            throw new AssertionError("a job without its fields must be refused");
        } catch (JSONException expected) {
        }
        // Text that is not JSON gives null instead of throwing.
        assertNull(parser("not json").getImageNodeFromJson());
    }

    @Test
    public void routeParserReadsRouteJobsAndBins() throws Exception {
        StringBuilder ways = new StringBuilder();
        // Builds ten points separated by semicolons, from 18.0,73.0 up to 18.9,73.9.
        for (int i = 0; i < 10; i++) ways.append(i == 0 ? "" : ";").append("18.").append(i).append(",73.").append(i);
        JSONRouteParser route = new JSONRouteParser();
        // The path holds the start, then the destination, then the waypoint string.
        route.completeJson = "[{\"path\":[\"18.5,73.8\",\"18.6,73.9\",\"" + ways + "\"]},[" + String.format(JOB, "1") + "],[" + BIN + "]]";
        route.setRouteNodes();
        assertTrue(route.isJobsNodeExists());
        assertEquals(18.5, route.getInitial().latitude, 0);
        assertEquals(73.9, route.getDest().longitude, 0);
        // Ten points are cut down to eight.
        assertEquals("at most eight waypoints", 8, route.getWayPoints().size());
        assertEquals("7", route.getImageNodeFromJson().get(0).getImageId());
        assertTrue(route.isImageNodeExists());
        assertEquals("Ward 3", route.getBinNodeFromJson().get(0).getArea());

        JSONRouteParser noRoute = new JSONRouteParser();
        // An empty route object gives no jobs flag and a null start. The empty arrays give null
        // jobs.
        noRoute.completeJson = "[{},[],[]]";
        noRoute.setRouteNodes();
        assertFalse(noRoute.isJobsNodeExists());
        assertNull(noRoute.getInitial());
        assertNull(noRoute.getImageNodeFromJson());
    }

    @Test
    public void storageUpsertsFetchedJobsAndListsOnlyWorkStoredOnTheDevice() throws Exception {
        SQLStorage storage = new SQLStorage(AppRun.app()).open();
        ArrayList<ImageNode> fetched = parser("[[" + String.format(JOB, "1") + "],[]]").getImageNodeFromJson();
        // Jobs inserted exactly as fetched do not count as work stored on the device.
        assertTrue(storage.entryImageNodes(fetched));
        assertEquals("untouched jobs are not listed", 0, storage.getDbArrayListOfImageNodes(false).size());

        fetched.get(0).setStatus("2");
        // Storing the same id again updates the row instead of adding a second one.
        storage.entryImageNodes(fetched);
        assertEquals("the upsert updates", "2", storage.getDbArrayListOfImageNodes("7").get(0).getStatus());
        // Changing only the fetched status still lists nothing, because only work done on the
        // device is listed.
        assertEquals("a status the server moved on is no stored work", 0, storage.getDbArrayListOfImageNodes(false).size());

        // Records work on job 7, moving it from status 2 to 3 with a final picture and the caption
        // done. The result is the one row changed.
        assertEquals(1, storage.updateImageNode("7", "2", "3", "/pics/final.jpg", "20261216090000", "18.5", "73.8", "9", "done", "1"));
        ArrayList<ImageNode> stored = storage.getDbArrayListOfImageNodes(false);
        assertEquals(1, stored.size());
        ImageNode record = stored.get(0);
        assertEquals("shown at its new status", "3", record.getStatus());
        assertEquals("uploaded at the status it was worked under", "2", record.getNewStatus());
        assertEquals("7", record.getLocalId());
        assertEquals("/pics/final.jpg", record.jobStatus.finalimagepath);
        assertEquals("done", record.jobStatus.getCaption("2"));
        assertEquals(1, storage.getDbArrayListOfImageNodes(true).size());

        // Deleting by local id removes the record from the stored work.
        assertTrue(storage.deleteImageRecordWithImageId(record.getLocalId()));
        assertEquals(0, storage.getDbArrayListOfImageNodes(false).size());
        storage.close();
    }
}
