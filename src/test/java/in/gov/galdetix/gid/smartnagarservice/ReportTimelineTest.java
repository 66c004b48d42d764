/*
 * Tests ReportTimeline, the screen that shows one job's stages, and ImagePreview. The screen is
 * reached either through an intent built by job for a given status and feedback, or through a
 * job's marker on Jobs taken via view. text reads any TextView. Which rows show follows the status
 * code, the report row and the rating follow the feedback, and tapping a picture downloads it into
 * a preview dialog.
 */
package in.gov.galdetix.gid.smartnagarservice;

import static in.gov.galdetix.gid.smartnagarservice.AppRun.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;


@RunWith(RobolectricTestRunner.class)
public class ReportTimelineTest {
    @Rule
    public final AppRun.Server server = new AppRun.Server();

    @Before
    public void device() throws Exception {
        // Stores a Pune city URL on the local server before each test, so the screens have a city
        // base to use.
        AppRun.app().getSharedPreferences("LoginPrefs", 0).edit().putString("userCityURL", server.getBase() + "pune/").commit();
    }

    /**
     * Every time and text extra is filled, so only the id, status and feedback differ between
     * cases.
     */
    static Intent job(String id, String status, String feedback) {
        return new Intent(AppRun.app(), ReportTimeline.class).putExtra("KeyActionPurpose", "JobsTaken")
                .putExtra("KeyImageId", id).putExtra("KeyStatusCode", status).putExtra("KeyFeedback", feedback)
                .putExtra("KeyImageTime", "20261214093000").putExtra("KeyTakenTime", "20261214100000")
                .putExtra("KeySiteTime", "20261214110000").putExtra("KeyFinalTime", "20261214120000")
                .putExtra("KeyCaption", "Broken tiles").putExtra("KeyGarbageType", "Debris").putExtra("KeyAddress", "JM Road");
    }

    @Test
    public void rowsFollowTheStatusAndNoFeedbackHidesTheReportRow() {
        // Rows in stage order: taken, site, final.
        int[] rows = {R.id.takenRL, R.id.siteRL, R.id.finalRL};
        for (int status = 0; status <= 3; status++) {
            ReportTimeline timeline = AppRun.start(ReportTimeline.class, job("106", String.valueOf(status), ""));
            for (int row = 0; row < rows.length; row++) {
                // Row r is visible when r is less than the status. For example, status 2 shows
                // taken and site and hides final, status 0 hides all three, and status 3 shows all
                // three.
                assertEquals("status " + status + " row " + row, row < status ? View.VISIBLE : View.INVISIBLE,
                        timeline.findViewById(rows[row]).getVisibility());
            }
            // With empty feedback, the report row and the rating bar stay hidden at every status.
            assertEquals(View.INVISIBLE, timeline.findViewById(R.id.reportRL).getVisibility());
            assertEquals(View.INVISIBLE, timeline.findViewById(R.id.ratingBar).getVisibility());
        }
    }

    /** Jobs taken → a job's marker → view. */
    static ReportTimeline view(JobsTaken jobsTaken, String id) {
        com.google.android.gms.maps.GoogleMap map = AppRun.map(jobsTaken, R.id.recentMap);
        map.clickMarker(AppRun.marker(map, "(" + id + ")"));
        // Item 0 of the marker's dialog opens the timeline.
        shadowOf(AppRun.dialog()).clickOnItem(0);
        return AppRun.startedNext(jobsTaken, ReportTimeline.class);
    }

    static String text(ReportTimeline timeline, int id) {
        return ((TextView) timeline.findViewById(id)).getText().toString();
    }

    @Test
    public void unratedAndRatedJobsShowTheReportRowAndTheirPicturesDownload() throws Exception {
        AppRun.fix(AppRun.HOME_LAT, AppRun.HOME_LON, 12f);
        AppRun.loggedIn(server);
        JobsTaken jobsTaken = JobsTakenTest.openPlotted();
        ReportTimeline timeline = view(jobsTaken, "105");
        assertEquals(View.VISIBLE, timeline.findViewById(R.id.reportRL).getVisibility());
        // Timeline text fields are wrapped in a leading tab and a trailing newline, as the caption
        // and address fields also show.
        assertEquals("\t12-Dec-2026 09:30:45\n", text(timeline, R.id.tvReportTime));
        assertEquals(View.INVISIBLE, timeline.findViewById(R.id.ratingBar).getVisibility());
        timeline.findViewById(R.id.reportImage).performClick();
        // The preview dialog appears once the report picture has downloaded into reportBitmap.
        waitUntil(() -> timeline.reportBitmap != null && timeline.previewDialog.isShowing());
        ImageView preview = (ImageView) timeline.previewDialog.findViewById(R.id.imagePreview);
        // The preview holds the downloaded picture itself, with the server's pixel colour.
        assertEquals(Color.rgb(78, 52, 46), ((BitmapDrawable) preview.getDrawable()).getBitmap().getPixel(5, 5));

        timeline.previewDialog.dismiss();
        timeline.findViewById(R.id.siteImage).performClick();
        // The site picture fails to download. The toast appears, yet the dialog stays shown with a
        // drawable taken from resources.
        waitUntil(() -> "Image download failed".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(timeline.previewDialog.isShowing());
        assertEquals(R.drawable.x, shadowOf(preview.getDrawable()).getCreatedFromResId());

        // Job 106 has feedback, so its rating of 4 is shown and the report row stays visible.
        ReportTimeline rated = view(jobsTaken, "106");
        assertEquals(View.VISIBLE, rated.findViewById(R.id.reportRL).getVisibility());
        assertEquals(4f, ((RatingBar) rated.findViewById(R.id.ratingBar)).getRating(), 0);
        assertEquals(View.VISIBLE, rated.findViewById(R.id.ratingBar).getVisibility());
        // Unlike the caption and address fields, tvFinalTime has no tab and newline wrapping.
        assertEquals("14-Dec-2026 12:00:00", text(rated, R.id.tvFinalTime));
        assertEquals("\tJM Road\n", text(rated, R.id.tvAddress));
    }

    @Test
    public void imagePreviewShowsTheFileAndItsTime() throws Exception {
        // A real PNG file is written because ImagePreview loads its picture from a path.
        File file = File.createTempFile("preview", ".png");
        Bitmap picture = Bitmap.createBitmap(12, 12, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImagePreview preview = AppRun.start(ImagePreview.class, new Intent(AppRun.app(), ImagePreview.class)
                .putExtra("ImagePath", file.getPath()).putExtra("ImageTime", "16-Dec-2026 10:00:00"));
        assertEquals("16-Dec-2026 10:00:00", ((TextView) preview.findViewById(R.id.dateView)).getText().toString());
        // The 12-pixel-wide picture is shown 4 pixels wide, a third of its size.
        assertEquals("shown at a third of its size", 4,
                ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.imagePreview)).getDrawable()).getBitmap().getWidth());
    }
}
