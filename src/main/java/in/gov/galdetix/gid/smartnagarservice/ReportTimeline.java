/*
 * Shows the timeline of one report as rows for the report, taken, site and final stages, revealing
 * a row for each stage its status has reached and reformatting compact date stamps for display.
 * onCreate reads the intent extras, binds and hides the rows, builds one preview dialog, then
 * fills the screen by one of two paths: a stored offline submission, or one of the job lists. Each
 * of the three image buttons shows its stage's picture in that shared dialog. Stored submissions
 * read pictures from device files; other cases fetch them with an AsyncTask from a thumbnail
 * service on the city base URL saved in "LoginPrefs", and cache them in fields.
 */
package in.gov.galdetix.gid.smartnagarservice;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ReportTimeline extends ActionBarActivity {

    static final String TAG = "ReportTimeline";
    /**
     * Key used only for the log line in extractBundle; the mode itself is read with the
     * R.string.ACTIONPURPOSE key.
     */
    static String ACTIONPURPOSE = "KeyActionPurpose";

    ImageView imageView;
    private String userCityURL;
    InputStream inputStream;
    ProgressDialog prgDialog1, prgDialog2;
    Dialog previewDialog;
    /**
     * Shared by the listeners and the download task: bitmap receives a download in progress, and
     * the other three keep each stage's picture once loaded, so later taps reuse it.
     */
    Bitmap bitmap, reportBitmap, siteBitmap, finalBitmap;
    String turl = "", lang;

    TextView tvReportTime, tvTakenTime, tvSiteTime, tvFinalTime;
    RatingBar ratingBar;

    RelativeLayout reportRL, takenRL, siteRL, finalRL;

    String reportTime, takenTime, siteTime, finalTime;
    /**
     * status is a digit string from 0 to 3 giving the last stage reached; onCreate parses it to
     * choose which rows to reveal.
     */
    String imageId, status, reportImage, siteImage, finalImage, garbage_type, caption, address, feedback;

    /**
     * Chooses between the stored-submission path and the job-list path, and whether pictures may
     * come from device files.
     */
    String timelineMode;

    ImageButton reportImageBtn, siteImageBtn, finalImageBtn;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_report_timeline);

        // Order matters: the extras must be read before turl uses imageId, and the dialog must
        // exist before any tap or download writes to imageView.
        extractBundle();
        initialiseView();
        createPreviewDialog();


        Log.i(TAG, timelineMode);
        
        /** VARIBALE TO MAKE SERVER REQUEST */
        SharedPreferences pref = getSharedPreferences("LoginPrefs", MODE_PRIVATE);
        userCityURL = pref.getString("userCityURL", "");
        Log.i(TAG, userCityURL);

        lang = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("LANG", "en");
        // turl ends with '&' so the image listeners can append "status_code=N", giving for
        // example "...?id=" + imageId + "&lang=en&status_code=2". Stored submissions use it for
        // pictures that are not on the device.
        turl = userCityURL + getResources().getString(R.string.thumb_service) + "?id=" + imageId + "&lang=" + lang + '&';
        // finish() only asks for the activity to close; onCreate keeps running below, so the mode
        // handling still executes.
        if (userCityURL.isEmpty()) {
            Toast.makeText(this, getResources().getString(R.string.toast_wrong_city), Toast.LENGTH_LONG).show();
            finish();
        }

        if (timelineMode.equals(OfflineSubmission.TAG)) {   //If activitymode is locally stored images

            reportRL.setVisibility(View.VISIBLE);
            TextView textView = (TextView) findViewById(R.id.tvReportTime);
            textView.setText("\t" + reportTime + '\n');

            textView = (TextView) findViewById(R.id.tvGarbageType);
            textView.setText("\t" + garbage_type + '\n');

            textView = (TextView) findViewById(R.id.tvCaption);
            textView.setText("\t" + caption + '\n');

            textView = (TextView) findViewById(R.id.tvAddress);
            textView.setText("\t" + address + '\n');

            // The cases fall through on purpose. For example, "2" enters at case 2, reveals the
            // site and taken rows, then stops at case 0, leaving the final row hidden. Any value
            // outside 0 to 3 returns early and skips the feedback handling.
            switch (Integer.parseInt(status)) {

                case 3:
                    finalRL.setVisibility(View.VISIBLE);
                    tvFinalTime.setText(finalTime);
                case 2:
                    siteRL.setVisibility(View.VISIBLE);
                    tvSiteTime.setText(siteTime);
                case 1:
                    takenRL.setVisibility(View.VISIBLE);
                    tvTakenTime.setText(takenTime);
                case 0:
                    break;
                default:
                    return;
            }

            // An empty feedback string means no rating. "0" reveals the report row without stars,
            // and "4" shows four of the five stars.
            if (!feedback.isEmpty()) {

                reportRL.setVisibility(View.VISIBLE);
                if (!feedback.equals("0")) {
                    ratingBar.setRating(Integer.parseInt(feedback));
                    ratingBar.setVisibility(View.VISIBLE);
                }
            }

        } else if (timelineMode.equals(JobsTaken.TAG) || timelineMode.equals("AssignedJobs") || timelineMode.equals("TakeJobs")) {     //If activitymode is one of the job lists

            // Same fall-through as the stored path. Here the report row becomes visible only
            // through the feedback block, and an out-of-range status returns before the detail
            // texts are filled.
            switch (Integer.parseInt(status)) {

                case 3:
                    finalRL.setVisibility(View.VISIBLE);
                    tvFinalTime.setText(finalTime);
                case 2:
                    siteRL.setVisibility(View.VISIBLE);
                    tvSiteTime.setText(siteTime);
                case 1:
                    takenRL.setVisibility(View.VISIBLE);
                    tvTakenTime.setText(takenTime);
                case 0:
                    break;
                default:
                    return;
            }

            if (!feedback.isEmpty()) {

                reportRL.setVisibility(View.VISIBLE);
                if (!feedback.equals("0")) {
                    ratingBar.setRating(Integer.parseInt(feedback));
                    ratingBar.setVisibility(View.VISIBLE);
                }
            }

            // Each detail is indented with a tab and followed by a newline to space the rows.
            TextView textView = (TextView) findViewById(R.id.tvReportTime);
            textView.setText("\t" + reportTime + '\n');

            textView = (TextView) findViewById(R.id.tvGarbageType);
            textView.setText("\t" + garbage_type + '\n');

            textView = (TextView) findViewById(R.id.tvCaption);
            textView.setText("\t" + caption + '\n');

            textView = (TextView) findViewById(R.id.tvAddress);
            textView.setText("\t" + address + '\n');
        }
    }

    void setupDrawer() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void onBackPressed() {
        super.onBackPressed();
        System.gc();    //request garbage collection
    }

    /**
     * Decodes the stored report picture into finalBitmap, which the final-image button shows in
     * preference to a file or download. A decoding exception only produces a toast.
     */
    void offline() {

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 3;

            finalBitmap = BitmapFactory.decodeFile(reportImage, options);

        } catch (Exception e) {
            Toast.makeText(this, getResources().getString(R.string.toast_file_reading_error), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Copies the extras into fields. The launching activity must supply the extras, because b is
     * used without a null check.
     */
    void extractBundle() {
        Bundle b = getIntent().getExtras();
        Log.i(TAG + "00", b.getString(ACTIONPURPOSE));

        timelineMode = b.getString(getString(R.string.ACTIONPURPOSE));

        imageId = b.getString(getString(R.string.IMAGEID));
        reportImage = b.getString(getString(R.string.IMAGEPATH));
        status = b.getString(getString(R.string.IMAGESTATUS));

        siteImage = b.getString(getString(R.string.SITEIMAGE));
        finalImage = b.getString(getString(R.string.FINALIMAGE));

        caption = b.getString(getString(R.string.CAPTION));
        garbage_type = b.getString(getString(R.string.GARBAGETYPE));
        address = b.getString(getString(R.string.ADDRESS));
        feedback = b.getString(getString(R.string.FEEDBACK));

        reportTime = b.getString(getString(R.string.IMAGETIME));
        // A 14-digit yyyyMMddHHmmss stamp becomes dd-MMM-yyyy HH:mm:ss, with the month named in
        // the default locale. If parsing fails, the raw string is kept and only logged.
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            reportTime = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss").format(simpleDateFormat.parseObject(reportTime)).toString();
        } catch (ParseException e) {
            Log.i(TAG, e.toString());
        }

        takenTime = b.getString(getString(R.string.TAKENTIME));
        try {
            // Only a string of exactly 14 characters is converted; a null, empty or other-length
            // value stays as received and is shown as is.
            if (takenTime != null && !takenTime.isEmpty() && takenTime.length() == 14) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                takenTime = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss").format(simpleDateFormat.parseObject(takenTime)).toString();
            }
        } catch (ParseException e) {
            Log.i(TAG, e.toString());
        }

        siteTime = b.getString(getString(R.string.SITETIME));
        try {
            if (siteTime != null && !siteTime.isEmpty() && siteTime.length() == 14) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                siteTime = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss").format(simpleDateFormat.parseObject(siteTime)).toString();
            }
        } catch (ParseException e) {
            Log.i(TAG, e.toString());
        }
        finalTime = b.getString(getString(R.string.FINALTIME));
        try {
            if (finalTime != null && !finalTime.isEmpty() && finalTime.length() == 14) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                finalTime = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss").format(simpleDateFormat.parseObject(finalTime)).toString();
            }
        } catch (ParseException e) {
            Log.i(TAG, e.toString());
        }

    }

    /**
     * All four rows start invisible so that only the stages onCreate reveals appear.
     */
    void initialiseView() {

        reportRL = (RelativeLayout) findViewById(R.id.reportRL);
        reportRL.setVisibility(View.INVISIBLE);
        takenRL = (RelativeLayout) findViewById(R.id.takenRL);
        takenRL.setVisibility(View.INVISIBLE);
        siteRL = (RelativeLayout) findViewById(R.id.siteRL);
        siteRL.setVisibility(View.INVISIBLE);
        finalRL = (RelativeLayout) findViewById(R.id.finalRL);
        finalRL.setVisibility(View.INVISIBLE);

        tvReportTime = (TextView) findViewById(R.id.tvReportTime);

        tvTakenTime = (TextView) findViewById(R.id.tvTakenTime);

        tvSiteTime = (TextView) findViewById(R.id.tvSiteTime);

        tvFinalTime = (TextView) findViewById(R.id.tvFinalTime);

        reportImageBtn = (ImageButton) findViewById(R.id.reportImage);
        reportImageBtn.setOnClickListener(new ReportImageOnClickListener());

        siteImageBtn = (ImageButton) findViewById(R.id.siteImage);
        siteImageBtn.setOnClickListener(new siteImageButtonListener());

        finalImageBtn = (ImageButton) findViewById(R.id.finalImage);
        finalImageBtn.setOnClickListener(new finalImageButtonListener());

        ratingBar = (RatingBar) findViewById(R.id.ratingBar);
        ratingBar.setVisibility(View.INVISIBLE);

        // The bar is limited to 5, an indicator and non-focusable, so it only displays the rating
        // it is given.
        ratingBar.setMax(5);
        ratingBar.setNumStars(5);
        ratingBar.setIsIndicator(true);
        ratingBar.setFocusable(false);
        ratingBar.setFocusableInTouchMode(false);

        setupDrawer();
    }

    /**
     * Any menu item, including the up arrow enabled in setupDrawer, closes the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * One dialog serves all three pictures; its imageView is rewritten by each listener and by the
     * download task before showing.
     */
    void createPreviewDialog() {

        previewDialog = new Dialog(this);
        previewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        previewDialog.setContentView(R.layout.dialog_imageview);
        previewDialog.setCancelable(true);
        imageView = (ImageView) previewDialog.findViewById(R.id.imagePreview);
    }

    /**
     * The placeholder replaces whatever picture the dialog last held. A new spinner is stored in
     * prgDialog2, which the task shows and dismisses, and type tells onPostExecute which field and
     * button receive the picture.
     */
    void getBitmapFromUrl(String burl, int type) {

        imageView.setImageResource(R.drawable.o);
        prgDialog2 = new ProgressDialog(this);
        prgDialog2.setMessage(getString(R.string.dailouge_message_downloading_image));
        prgDialog2.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        prgDialog2.setCancelable(true);
        new bitmapFromUrl(burl, type).execute();
    }

    /**
     * A stored submission's own site or final picture is a file on the device, decoded at a third
     * of its size. Returns null when there is no such file.
     */
    Bitmap storedBitmap(String path) {
        // Only stored submissions have pictures on the device, so every other mode falls through
        // to a download.
        if (!timelineMode.equals(OfflineSubmission.TAG) || path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 3;
        return BitmapFactory.decodeFile(path, options);
    }

    class finalImageButtonListener implements View.OnClickListener {
        /**
         * A picture cached by an earlier tap or download is shown directly. Otherwise a stored
         * file is tried, and only then is a download started with status_code=3.
         */
        public void onClick(View view) {
            if (finalBitmap == null) {
                finalBitmap = storedBitmap(finalImage);
            }
            if (finalBitmap != null) {
                imageView.setImageBitmap(finalBitmap);
                previewDialog.show();
            } else {
                getBitmapFromUrl(turl + "status_code=3", 3);
            }
        }
    }

    class siteImageButtonListener implements View.OnClickListener {
        /**
         * Same lookup as the final button, but through siteBitmap, siteImage and status_code=2.
         */
        public void onClick(View view) {
            if (siteBitmap == null) {
                siteBitmap = storedBitmap(siteImage);
            }
            if (siteBitmap != null) {
                imageView.setImageBitmap(siteBitmap);
                previewDialog.show();
            } else {
                getBitmapFromUrl(turl + "status_code=2", 2);
            }
        }
    }

    class ReportImageOnClickListener implements ImageButton.OnClickListener {
        public void onClick(View v) {

            // A stored report picture is decoded again on every tap, because reportBitmap is reset
            // first. Other modes start a download with status_code=0 on every tap.
            if (timelineMode.equals(OfflineSubmission.TAG)) {
                reportBitmap = null;
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 3;
                    reportBitmap = BitmapFactory.decodeFile(reportImage, options);
                } catch (Exception e) {
                    Toast.makeText(ReportTimeline.this, getString(R.string.toast_file_reading_error), Toast.LENGTH_LONG).show();
                }
            } else {
                getBitmapFromUrl(turl + "status_code=0", 0);
            }

            // In other modes, this sees any bitmap an earlier download kept; the download started
            // above shows its own result when it finishes.
            if (reportBitmap != null) {
                imageView.setImageBitmap(reportBitmap);
                previewDialog.show();
            }
        }
    }

    /**
     * Runs the HTTP fetch off the UI thread and hands the picture back through the shared bitmap
     * field rather than through its Integer result.
     */
    class bitmapFromUrl extends AsyncTask<Void, Void, Integer> {
        final String url;
        final int type;

        bitmapFromUrl(String url, int type) {
            this.url = url;
            this.type = type;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing bitmap before the fetch ensures that a failed request reaches the failure
            // branch instead of showing an earlier picture.
            prgDialog2.show();
            bitmap = null;
        }

        protected Integer doInBackground(Void... params) {
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(url);

                HttpResponse httpResponse = httpClient.execute(httpGet);

                // Only status 200 is decoded; any other status, an IOException or undecodable data
                // leaves bitmap null.
                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    HttpEntity httpEntity = httpResponse.getEntity();
                    inputStream = httpEntity.getContent();

                    bitmap = BitmapFactory.decodeStream(inputStream);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The result is always null and onPostExecute ignores it; success is judged by bitmap
            // alone.
            return null;
        }

        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            prgDialog2.dismiss();
            if (bitmap != null) {

                // Type 0 goes to the report button and 2 to the site button; 3, and any other
                // value, goes to the final button. That field's cache then spares later taps a
                // download, except on the report button.
                if (type == 0) {
                    reportBitmap = bitmap;
                    reportImageBtn.setImageBitmap(reportBitmap);
                } else if (type == 2) {
                    siteBitmap = bitmap;
                    siteImageBtn.setImageBitmap(siteBitmap);
                } else {
                    finalBitmap = bitmap;
                    finalImageBtn.setImageBitmap(finalBitmap);
                }
                imageView.setImageBitmap(bitmap);
                previewDialog.show();
            } else {
                // On failure, the dialog still opens, showing R.drawable.x in place of the
                // picture, after the toast.
                Toast.makeText(ReportTimeline.this, R.string.toast_image_download_fail, Toast.LENGTH_LONG).show();
                imageView.setImageResource(R.drawable.x);
                previewDialog.show();
            }
        }
    }
}
