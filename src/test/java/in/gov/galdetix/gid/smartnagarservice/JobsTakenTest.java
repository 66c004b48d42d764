/*
 * Tests JobsTaken, opened from Home's drawer at position 0, for a logged-in user. The tests cover
 * plotting three jobs and two bins, the job list and the colour filters, and data that arrives
 * before the map is ready. They also cover the 50 m range check, a mobile the server does not
 * know, and the full photo upload. That upload goes through JobsActivity and UploadActivity, and
 * each activity result is passed back by hand because every screen is built separately.
 */
package in.gov.galdetix.gid.smartnagarservice;

import static in.gov.galdetix.gid.smartnagarservice.AppRun.HOME_LAT;
import static in.gov.galdetix.gid.smartnagarservice.AppRun.HOME_LON;
import static in.gov.galdetix.gid.smartnagarservice.AppRun.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;


@RunWith(RobolectricTestRunner.class)
public class JobsTakenTest {
    @Rule
    public final AppRun.Server server = new AppRun.Server();

    static JobsTaken openFromHome() throws Exception {
        HomeActivity home = AppRun.start(HomeActivity.class, new Intent());
        AppRun.clickItem((ListView) home.findViewById(R.id.left_drawer), 0);
        return AppRun.startedNext(home, JobsTaken.class);
    }

    /** Jobs taken from Home's drawer, once its three jobs and two bins are plotted. */
    static JobsTaken openPlotted() throws Exception {
        JobsTaken jobsTaken = openFromHome();
        // The jobs and bins come from an async request, so the test waits for the marker count
        // rather than checking it at once.
        waitUntil(() -> AppRun.map(jobsTaken, R.id.recentMap).getMarkers().size() == 5);
        return jobsTaken;
    }

    @Test
    public void takenJobsArePlottedListedAndFiltered() throws Exception {
        AppRun.fix(HOME_LAT, HOME_LON, 12f);
        AppRun.loggedIn(server);
        JobsTaken jobsTaken = openPlotted();
        GoogleMap map = AppRun.map(jobsTaken, R.id.recentMap);
        assertEquals(30f, AppRun.marker(map, "(104)").getHue(), 0);
        assertEquals(60f, AppRun.marker(map, "(105)").getHue(), 0);
        // Green (120) marks job 106, after orange 104 and yellow 105.
        assertEquals(120f, AppRun.marker(map, "(106)").getHue(), 0);
        ListView drawer = (ListView) jobsTaken.findViewById(R.id.recent_left_drawer);
        assertEquals(3, drawer.getAdapter().getCount());
        // Tapping the third list entry moves the camera to that job, at latitude 18.5252.
        AppRun.clickItem(drawer, 2);
        assertEquals(18.52520, map.getCameraTarget().latitude, 1e-9);
        jobsTaken.findViewById(R.id.orangeTag).performClick();
        // The orange filter keeps job 104 and the two bins. The other two jobs are removed.
        assertEquals(3, map.getMarkers().size());
        AppRun.marker(map, "(104)");
        jobsTaken.findViewById(R.id.greenTag).performClick();
        assertEquals(3, map.getMarkers().size());
        AppRun.marker(map, "(106)");
        jobsTaken.findViewById(R.id.allTag).performClick();
        assertEquals(5, map.getMarkers().size());

        map.clickMarker(AppRun.marker(map, "(106)"));
        // The finished green job offers one choice only, the timeline. Orange job 104's dialog has
        // Upload as its second item.
        assertEquals(1, AppRun.dialog().getListView().getCount());
        shadowOf(AppRun.dialog()).clickOnItem(0);
        AppRun.startedNext(jobsTaken, ReportTimeline.class);
    }

    /** A fix, then the jobs, both before the map is ready: the map shows the jobs once it is. */
    @Test
    public void aFixAndTheJobsThatComeBeforeTheMapAreShownOnceItIsReady() throws Exception {
        AppRun.fix(HOME_LAT, HOME_LON, 12f);
        AppRun.loggedIn(server);
        HomeActivity home = AppRun.start(HomeActivity.class, new Intent());
        AppRun.clickItem((ListView) home.findViewById(R.id.left_drawer), 0);
        ActivityController<JobsTaken> controller = AppRun.created(home, JobsTaken.class);
        JobsTaken jobsTaken = controller.get();
        // The fix is delivered while the activity is only created and has no map yet.
        jobsTaken.onLocationChanged(AppRun.location(LocationManager.GPS_PROVIDER, HOME_LAT, HOME_LON, 8f));
        waitUntil(() -> jobsTaken.allTagsNodes != null);
        // Only now is the rest of the lifecycle run. The markers are counted without waiting, so
        // plotting must happen as the map becomes ready.
        controller.start().postCreate(null).resume().visible();
        assertEquals(5, AppRun.map(jobsTaken, R.id.recentMap).getMarkers().size());
    }

    @Test
    public void uploadIsRefusedFarFromTheJob() throws Exception {
        // Moving 0.01 degrees of latitude puts the device about 1.1 km from the job, well beyond
        // the 50 m range named in the toast.
        AppRun.fix(HOME_LAT + 0.01, HOME_LON, 12f);
        AppRun.loggedIn(server);
        JobsTaken jobsTaken = openPlotted();
        GoogleMap map = AppRun.map(jobsTaken, R.id.recentMap);
        map.clickMarker(AppRun.marker(map, "(104)"));
        shadowOf(AppRun.dialog()).clickOnItem(1);
        assertEquals("No jobs in the range 50.0 (m)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnknownMobileIsNotAuthorised() throws Exception {
        AppRun.fix(HOME_LAT, HOME_LON, 12f);
        AppRun.app().getSharedPreferences("LoginPrefs", 0).edit().putBoolean("LoginKey", true)
                .putString("UserMobile", "1231231234").putString("userCityURL", server.getBase()).commit();
        openFromHome();
        waitUntil(() -> "Not authorised".equals(ShadowToast.getTextOfLatestToast()));
        // Being refused also clears the stored login.
        assertTrue(!AppRun.app().getSharedPreferences("LoginPrefs", 0).getBoolean("LoginKey", true));
    }

    /** Jobs taken → report work (Back leaves the job as it was; camera, work type, caption) → upload → the result recolours the job. */
    @Test
    public void siteAndFinalWorkIsPhotographedUploadedAndRecoloured() throws Exception {
        AppRun.fix(HOME_LAT, HOME_LON, 12f);
        AppRun.loggedIn(server);
        JobsTaken jobsTaken = openPlotted();
        GoogleMap map = AppRun.map(jobsTaken, R.id.recentMap);
        JobsActivity jobs = chooseUpload(jobsTaken, "104");
        // Backing out without a photo hands its result to JobsTaken. The job then stays orange and
        // its marker still opens the dialog.
        jobs.onBackPressed();
        shadowOf(jobsTaken).receiveResult(jobs.getIntent(), shadowOf(jobs).getResultCode(), shadowOf(jobs).getResultIntent());
        assertEquals(30f, AppRun.marker(map, "(104)").getHue(), 0);
        map.clickMarker(AppRun.marker(map, "(104)"));
        assertTrue(AppRun.dialog().isShowing());

        // The red picture moves job 104 to status 2, shown in yellow (60). Job 105 then goes from
        // yellow to status 3 and green (120).
        uploadWork(jobsTaken, "104", Color.rgb(200, 30, 30), "2", 40);
        assertEquals(60f, AppRun.marker(map, "(104)").getHue(), 0);
        // a large camera photo is sent at a quarter of its width
        assertEquals(1950, uploadWork(jobsTaken, "105", Color.rgb(30, 200, 30), "3", 7800).bitmap.getWidth());
        assertEquals(120f, AppRun.marker(map, "(105)").getHue(), 0);
        // Two uploads in a row leave JobsTaken open.
        assertFalse(jobsTaken.isFinishing());
    }

    /** Uploads a picture in this colour and width for the job, the work done; the job is then at newStatus. */
    UploadActivity uploadWork(JobsTaken jobsTaken, String id, int colour, String newStatus, int width) throws Exception {
        JobsActivity jobs = chooseUpload(jobsTaken, id);

        // A photo enables the upload button and shows the caption field.
        takePhoto(jobs, colour, width);
        assertTrue(jobs.findViewById(R.id.uploadButton).isEnabled());
        assertEquals(View.VISIBLE, jobs.findViewById(R.id.captionLayout).getVisibility());
        // The first upload tap, with no work type chosen, only raises the "Work type" dialog. The
        // second tap, after choosing the work-taken option, starts the upload.
        jobs.findViewById(R.id.uploadButton).performClick();
        assertEquals("Work type", shadowOf(AppRun.dialog()).getTitle().toString());
        jobs.findViewById(R.id.radioWorkTaken).performClick();
        jobs.findViewById(R.id.uploadButton).performClick();
        Intent toUpload = shadowOf(jobs).getNextStartedActivity();
        // The caption field is left empty, so the intent carries "No caption".
        assertEquals("No caption", toUpload.getStringExtra("KeyCaption"));

        UploadActivity upload = AppRun.start(UploadActivity.class, toUpload);
        TextView status = (TextView) upload.findViewById(R.id.textStatus);
        waitUntil(() -> "Image successfully uploaded".equals(status.getText().toString()));
        // The server is checked for a picture in this colour at the new status, which shows both
        // the image and the status change arrived.
        AppRun.assertPicture(server, id, newStatus, colour);

        upload.onBackPressed();
        // Each result is passed back by hand, first from UploadActivity to JobsActivity and then
        // from JobsActivity to JobsTaken.
        shadowOf(jobs).receiveResult(toUpload, shadowOf(upload).getResultCode(), shadowOf(upload).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(jobs).getResultCode());
        shadowOf(jobsTaken).receiveResult(jobs.getIntent(), shadowOf(jobs).getResultCode(), shadowOf(jobs).getResultIntent());
        // getImageIndexFromImageId finds the job's position in allTagsNodes, whose status must now
        // be the new one.
        assertEquals(newStatus, jobsTaken.allTagsNodes.get(jobsTaken.getImageIndexFromImageId(id)).getStatus());
        return upload;
    }

    /** Taps the job's marker and chooses "Upload": the report screen it starts. */
    static JobsActivity chooseUpload(JobsTaken jobsTaken, String id) {
        GoogleMap map = AppRun.map(jobsTaken, R.id.recentMap);
        map.clickMarker(AppRun.marker(map, "(" + id + ")"));
        // Item 1 of an unfinished job's dialog is Upload.
        shadowOf(AppRun.dialog()).clickOnItem(1);
        return AppRun.start(JobsActivity.class, shadowOf(jobsTaken).getNextStartedActivity());
    }

    /** The camera app: writes a 16:9 picture where JobsActivity asked and answers RESULT_OK. */
    static Intent takePhoto(JobsActivity jobs, int colour, int width) throws Exception {
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        // Registering an activity for ACTION_IMAGE_CAPTURE lets the camera intent resolve, so
        // JobsActivity actually starts it.
        shadowOf(AppRun.app().getPackageManager()).addResolveInfoForIntent(capture, camera);
        jobs.findViewById(R.id.cameraButton).performClick();
        Intent asked = shadowOf(jobs).getNextStartedActivity();
        // EXTRA_OUTPUT holds the file URI that JobsActivity chose for the photo.
        Uri out = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The height is 9/16 of the width, rounded down: 7800 gives 4387 and 40 gives 22.
        Bitmap picture = Bitmap.createBitmap(width, width * 9 / 16, Bitmap.Config.ARGB_8888);
        picture.eraseColor(colour);
        try (FileOutputStream file = new FileOutputStream(out.getPath())) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, file);
        }
        // The camera answers with no data, because the picture is already in the output file.
        shadowOf(jobs).receiveResult(asked, Activity.RESULT_OK, null);
        return asked;
    }
}
