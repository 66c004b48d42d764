/*
 * Exercises work kept on the device while the network is off. A job worked from Jobs taken becomes
 * an offline record. OfflineSubmission shows the records as map markers and drawer entries, opens
 * them in ReportTimeline, deletes them, and uploads them all once the device is back online. Every
 * test starts from a location fix and a logged-in user, and shares three steps: storeOffline,
 * jobsTakenThenOffline and openOfflineSubmissions. Results are checked in SQLStorage and, after
 * upload, in the pictures the server received.
 */
package in.gov.galdetix.gid.smartnagarservice;

import static in.gov.galdetix.gid.smartnagarservice.AppRun.HOME_LAT;
import static in.gov.galdetix.gid.smartnagarservice.AppRun.HOME_LON;
import static in.gov.galdetix.gid.smartnagarservice.AppRun.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
    @Rule
    public final AppRun.Server server = new AppRun.Server();

    @Before
    public void device() throws Exception {
        // Set before any screen starts, so the screens opened later already find a fix. 12f is the
        // accuracy in metres.
        AppRun.fix(HOME_LAT, HOME_LON, 12f);
        AppRun.loggedIn(server);
    }

    /** Jobs taken is open when the network goes: the work on this job is stored on the device. */
    void storeOffline(JobsTaken jobsTaken, String id, int colour) throws Exception {
        // Jobs taken must already be open with the network off, so the upload chosen here finds no
        // connectivity.
        JobsActivity jobs = JobsTakenTest.chooseUpload(jobsTaken, id);
        // The photo is filled with the given colour, so each job's upload can later be told apart
        // by colour.
        JobsTakenTest.takePhoto(jobs, colour, 40);
        jobs.findViewById(R.id.radioWorkTaken).performClick();
        ((TextView) jobs.findViewById(R.id.etCaption)).setText("caption " + id);
        jobs.findViewById(R.id.uploadButton).performClick();
        // Robolectric records started intents instead of launching them, so UploadActivity is
        // started here from the recorded intent.
        UploadActivity upload = AppRun.start(UploadActivity.class, shadowOf(jobs).getNextStartedActivity());
        // While offline, the upload screen offers to store the record. Accepting it and draining
        // the main looper lets the save finish and its toast appear.
        assertEquals("Offline record", shadowOf(AppRun.dialog()).getTitle().toString());
        AppRun.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Records 1 stored", ShadowToast.getTextOfLatestToast());
    }

    JobsTaken jobsTakenThenOffline() throws Exception {
        // Jobs are plotted while online, and only then is the network cut, so the next upload goes
        // offline.
        JobsTaken jobsTaken = JobsTakenTest.openPlotted();
        AppRun.online(false);
        return jobsTaken;
    }

    OfflineSubmission openOfflineSubmissions() {
        HomeActivity home = AppRun.start(HomeActivity.class, new Intent());
        shadowOf(home).clickMenuItem(R.id.action_offline_jobs);
        return AppRun.startedNext(home, OfflineSubmission.class);
    }

    @Test
    public void storedRecordsAreListedViewedAndUploadedEachWithItsOwnPicture() throws Exception {
        // The network is restored between the two calls so the second Jobs taken screen can load
        // its jobs. Each call cuts the network again.
        storeOffline(jobsTakenThenOffline(), "104", Color.rgb(220, 20, 20));
        AppRun.online(true);
        storeOffline(jobsTakenThenOffline(), "105", Color.rgb(20, 20, 220));

        OfflineSubmission offline = openOfflineSubmissions();
        GoogleMap map = AppRun.map(offline, R.id.offlinemap);
        // Two stored records give two markers and two drawer entries.
        assertEquals(2, map.getMarkers().size());
        assertEquals(2, ((ListView) offline.findViewById(R.id.left_drawer)).getAdapter().getCount());
        map.clickMarker(AppRun.marker(map, "(104)"));
        // The dialog title is the garbage type followed by the id in brackets, the same pattern
        // AppRun.marker is given.
        assertEquals("Dry waste(104)", shadowOf(AppRun.dialog()).getTitle().toString());
        AppRun.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ReportTimeline timeline = AppRun.startedNext(offline, ReportTimeline.class);
        // The caption shown is the job's own, not the text typed in storeOffline.
        assertEquals("\tPlastic heap\n", ((TextView) timeline.findViewById(R.id.tvCaption)).getText().toString());
        // the site picture is the one stored on the device
        timeline.findViewById(R.id.siteImage).performClick();
        waitUntil(() -> timeline.previewDialog.isShowing());
        assertEquals(timeline.siteBitmap, ((BitmapDrawable) ((ImageView) timeline.previewDialog.findViewById(R.id.imagePreview)).getDrawable()).getBitmap());
        // The stored picture for 104 was filled red, so the pixel must be strongly red and hold
        // little blue, unlike the blue picture of 105.
        int pixel = timeline.siteBitmap.getPixel(5, 5);
        assertTrue(Color.red(pixel) > 180 && Color.blue(pixel) < 60);

        offline.findViewById(R.id.upLoadAll).performClick();
        // While offline, Upload all raises only this toast.
        assertEquals("No connectivity", ShadowToast.getTextOfLatestToast());
        AppRun.online(true);
        offline.findViewById(R.id.upLoadAll).performClick();
        UploadActivity upload = AppRun.startedNext(offline, UploadActivity.class);
        // currentImageNo reaching 2 matches the number of stored records.
        waitUntil(() -> upload.currentImageNo == 2);
        assertEquals("Image successfully uploaded", ((TextView) upload.findViewById(R.id.textStatus)).getText().toString());
        // Each record's picture reaches the server in its own colour, so pictures are not swapped
        // between records.
        AppRun.assertPicture(server, "104", "2", Color.rgb(220, 20, 20));
        AppRun.assertPicture(server, "105", "3", Color.rgb(20, 20, 220));
        SQLStorage storage = new SQLStorage(AppRun.app()).open();
        // After a full upload, no stored work is left in the database.
        assertEquals(0, storage.getDbArrayListOfImageNodes(false).size());
        storage.close();
    }

    @Test
    public void aStoredRecordIsDeletedAndTheOthersStayAtHand() throws Exception {
        openOfflineSubmissions();
        // With no records, opening the screen only shows this toast.
        assertEquals("No record found", ShadowToast.getTextOfLatestToast());
        storeOffline(jobsTakenThenOffline(), "104", Color.rgb(220, 20, 20));
        AppRun.online(true);
        storeOffline(jobsTakenThenOffline(), "105", Color.rgb(20, 20, 220));
        OfflineSubmission offline = openOfflineSubmissions();
        GoogleMap map = AppRun.map(offline, R.id.offlinemap);
        map.clickMarker(AppRun.marker(map, "(104)"));
        // The negative button deletes the record. The looper is drained so the map has updated
        // before the markers are counted.
        AppRun.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, map.getMarkers().size());
        map.clickMarker(AppRun.marker(map, "(105)"));
        assertEquals("Wet waste(105)", shadowOf(AppRun.dialog()).getTitle().toString());
        SQLStorage storage = new SQLStorage(AppRun.app()).open();
        // The record that remains is 105, identified by its local id.
        assertEquals("105", storage.getDbArrayListOfImageNodes(false).get(0).getLocalId());
        storage.close();
    }
}
