/*
 * Sends a captured job photo, with its position, time, caption and status codes, to the city's
 * status-change service and shows the jobs it gets back as coloured markers on a map. The caller's
 * extras choose the flow. A "JobsActivity" launch uploads the one job passed in. An
 * offline-submission launch loads records from SQLStorage and uploads them one after another, and
 * each success deletes its local record and prepares the next. Every upload runs
 * encodeImageToString, which downsamples and Base64-encodes the picture off the main thread, and
 * then makeHTTPCall, which posts the form. Failures open a dialog offering a retry, or offering to
 * store the job locally when there is no connection, and Back and Up set a result holding an image
 * id and status before finishing.
 */
package in.gov.galdetix.gid.smartnagarservice;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Upload the image to the server and get the response JSON to view current
 * status of previously taken images.
 */
public class UploadActivity extends AppCompatActivity implements OnMapReadyCallback {

    static final String TAG = "UploadActivity";
    /**
     * Codes passed to alertFailure: ERR_INTERNET opens the store-locally dialog and ERR_SERVER_GEN
     * opens the retry or cancel dialog; any other value shows nothing.
     */
    static int ERR_INTERNET = 1;
    static int ERR_SERVER_GEN = 8;

    //Get User selection
    Bundle extras;
    /**
     * Taken from the ACTIONPURPOSE extra and compared with "JobsActivity" and
     * OfflineSubmission.TAG in initialiseView and in the upload response; any other value starts
     * no upload.
     */
    String uploadType;

    //variable to store upload status
    String uploadStatus;
    /**
     * Set just before each post; the response handlers dismiss the upload dialog only while this
     * is set.
     */
    private boolean isUploadingStatusShowing = false;
    /**
     * Becomes true after a 200 response and is never reset, so startReturnIntentResult reports
     * RESULT_OK for the rest of the activity's life.
     */
    private boolean isUploadResultSuccesful = false;

    //Design Related Variables
    Button homeButton;
    Button uploadAnother;

    TextView statusText;

    WebView webView;
    WebSettings webSettings;

    /**
     * Stays null until onMapReady runs, and plotTagsOnMap draws nothing while it is null.
     */
    private GoogleMap map;

    //get Image parameters
    String imageId;
    /**
     * The picture file that encodeImageToString reads; the offline flow picks it from the stored
     * record according to the status.
     */
    private String imagePath;
    String mobileNumber = "0123456789";
    //Url for data storage
    String url = "";
    //Image related data
    String filename;
    /**
     * Kept as strings and parsed to doubles only for the geocoder lookup; accuracy must be
     * non-null when the form is built, because toString is called on it.
     */
    String lat, lon, accuracy;
    Bitmap bitmap;
    /**
     * Filled by the background encoder and read by onPostExecute; it is cleared before each encode
     * so the loop that fills it runs again.
     */
    String encodedImage;
    ProgressDialog prgDialog;
    ProgressDialog phpDialog;
    /**
     * Filled only by updateCurrentAddress, which runs only in the offline flow while online;
     * otherwise the form sends whatever value it already holds.
     */
    String address;
    String captureTime;
    String job_status;
    String assignedDateTime;
    String caption;
    String garbage_type;

    // php json data
    String jsonData;

    //View elements for showing progress
    private MapFragment mapFragment;
    // Intent to redirect to other activity
    Intent intent;
    //SharedPreferences to get credentials of user
    SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    //Internet Status
    NetworkStatus internet;

    //to store all data
    ArrayList<ImageNode> allNodes = null;
    /**
     * Index into allNodes of the record being uploaded; the dialogs show it plus one, so index 0
     * appears as image 1.
     */
    int currentImageNo = 0;

    //marker title to node index
    HashMap<String, Integer> markerMap;
    private static final int REQUEST_IMAGE_UPLOAD = 2000;
    /**
     * Status the job is in when it is uploaded, sent as "status_code"; the store-locally path
     * parses it as an integer, so it must be numeric there.
     */
    private String status_code;

    /**
     * The order matters: url must be built before initialiseView starts an upload, and markerMap
     * must exist before anything is plotted. The launching intent must carry extras, including
     * ACTIONPURPOSE.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_upload);
        extras = getIntent().getExtras();
        uploadType = extras.getString(getString(R.string.ACTIONPURPOSE));

        internet = NetworkStatus.getInstance(getBaseContext());

        prefs = getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);
        // The city base URL saved at login, or the server_url resource when none is saved, with
        // the status-change service path appended to it.
        String userCityURL = prefs.getString("userCityURL", getResources().getString(R.string.server_url));
        url = userCityURL + getResources().getString(R.string.status_change_service);

        markerMap = new HashMap<>();

        initialiseView();
        setupDrawer();
    }

    /**
     * Finishing on every stop means the activity never returns from the background; leaving it for
     * HomeActivity through a dialog ends it here.
     */
    @Override
    protected void onStop() {
        super.onStop();
        finish();
    }

    /**
     * Reports the first node's id and status when nodes exist, which is the server's answer in the
     * online flow or the first queued record offline. Otherwise it reports the id and status it
     * was given. The result is set before finish so the caller receives it.
     */
    @Override
    public void onBackPressed() {
        if (allNodes != null && allNodes.size() > 0) {
            ImageNode temp = allNodes.get(0);
            Log.d(TAG, temp.getImageId() + " " + temp.getStatus());
            startReturnIntentResult(temp.getImageId(), temp.getStatus());
        } else {
            Log.d(TAG, imageId + " " + status_code);
            startReturnIntentResult(imageId, status_code);
        }
        finish();
    }

    /**
     * Only shows the Up arrow; pressing it is handled in onOptionsItemSelected like any other menu
     * item.
     */
    void setupDrawer() {

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    // initialise views and start the upload for the selected purpose
    void initialiseView()
    {
        statusText = (TextView) findViewById(R.id.textStatus);

        statusText.setText("");
        homeButton = (Button) findViewById(R.id.btHome);
        homeButton.setVisibility(View.GONE);

        // The map arrives later through onMapReady, so plotting done during this method usually
        // finds map still null and draws nothing.
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.uploadMap);
        mapFragment.getMapAsync(this);

        // Every job value comes from the extras. Encoding and upload start only when NetworkStatus
        // reports a connection; otherwise the store-locally dialog opens.
        if (uploadType.equals("JobsActivity")) {
            imageId = extras.getString(getString(R.string.IMAGEID));
            status_code = extras.getString(getString(R.string.IMAGESTATUS));
            lat = extras.getString(getString(R.string.LATITUDE));
            lon = extras.getString(getString(R.string.LONGITUDE));
            accuracy = extras.getString(getString(R.string.ACCURACY));

            imagePath = extras.getString(getString(R.string.FILEPATH));
            mobileNumber = extras.getString(getString(R.string.MOBILE));
            filename = extras.getString(getString(R.string.FILENAME));
            captureTime = extras.getString(getString(R.string.CAPTURETIME));
            job_status = extras.getString(getString(R.string.WORKTYPE));
            assignedDateTime = extras.getString(getString(R.string.ASSIGNEDTIME));
            caption = extras.getString(getString(R.string.CAPTION));
            if (internet.connected) {

                encodeImageToString();
            } else {

                alertFailure(ERR_INTERNET, "");
            }
        }

        // An empty or null queue shows a toast and finishes; otherwise the chain starts at index 0
        // and each successful response advances it.
        if (uploadType.equals(OfflineSubmission.TAG)) {

            loadAllnotsubmittedJobsfromDataBase();
            Log.i("UploadActivity04", Integer.toString(allNodes.size()));

            if (allNodes == null || allNodes.size() == 0) {

                Toast.makeText(getApplicationContext(), R.string.toast_message_nothing_to_submit, Toast.LENGTH_LONG).show();
                finish();
            } else {

                currentImageNo = 0;
                uploadPreparationForOffline();
            }
        }
    }

    //loads all Nodes with corresponding status: not submitted
    private void loadAllnotsubmittedJobsfromDataBase() {

        // With an IMAGEID extra only that id's records are loaded; without one, the false overload
        // supplies the list. The storage is closed only after plotting.
        SQLStorage sqlStorage = new SQLStorage(this);
        sqlStorage.open();
        String ImageId = extras.getString(getString(R.string.IMAGEID));

        if (ImageId != null) {

            allNodes = sqlStorage.getDbArrayListOfImageNodes(ImageId);
        } else {

            allNodes = sqlStorage.getDbArrayListOfImageNodes(false);
        }
        plotTagsOnMap(allNodes, true);
        sqlStorage.close();
    }

    //sets the required parameter for imageid, status, image file name , lat , lon, captured_time, caption
    boolean uploadPreparationForOffline() {

        // Copies the record's fields into the activity fields that encodeImageToString and
        // makeHTTPCall read, so it must run before each encode; currentImageNo must be a valid
        // index.
        ImageNode img = allNodes.get(currentImageNo);
        imageId = img.getImageId();
        Log.i("UploadActivity99", imageId);
        status_code = img.getNewStatus();

        // The record's own site or final set, chosen by the status its work was stored under.
        JobStatusNode stored = img.jobStatus;
        lat = stored.getLat(status_code);
        lon = stored.getLon(status_code);
        accuracy = stored.getAccuracy(status_code);
        // Status "1" sends the site picture and any other status sends the final picture; for
        // example, "2" selects finalimagepath.
        imagePath = status_code.equals("1") ? stored.siteimagepath : stored.finalimagepath;
        captureTime = stored.getTime(status_code);
        caption = stored.getCaption(status_code);
        job_status = stored.getJobStatus(status_code);

        // The mobile number always comes from the launch extras, whichever record is being sent.
        mobileNumber = extras.getString(getString(R.string.MOBILE));
        // Only the last path segment is sent; for example, "/dir/IMG_1.jpg" gives "IMG_1.jpg".
        filename = new File(imagePath).getName();

        // The address lookup runs only while online; when offline, address is left as it was.
        if (internet.isOnline() == true) {

            updateCurrentAddress();
        }

        // Encoding and upload start only for a record stored on the device.
        if (img.getLocalId() != null) {

            encodeImageToString();
        }

        return allNodes.size() < currentImageNo;
    }

    //Asynchronous Task to prepare parameters for receiving JSON from the server
    public void encodeImageToString() {

        // One-based number for the messages: index 2 shows as 3.
        int imageno = currentImageNo + 1;
        uploadStatus = getString(R.string.upload_dialogue_processing_image) + imageno;
        statusText.setText(getString(R.string.upload_dialogue_processing_image));


        // Not cancelable, so the user cannot dismiss it while the picture is being encoded.
        prgDialog = new ProgressDialog(this);
        prgDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        prgDialog.setCancelable(false);
        prgDialog.setMessage(getString(R.string.upload_dialogue_processing_image) + imageno);
        // Each upload encodes its own picture.
        encodedImage = null;

        new AsyncTask<Void, Void, String>()
        {

            @Override
            protected void onPreExecute() {
                prgDialog.show();
            }

            @Override
            protected String doInBackground(Void... param) {

                // Reduce Image Size
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The height bound is compared with outHeight and the width bound with outWidth,
                // whatever the picture's orientation.
                int height = 1080;
                int width = 1920;

                // Reads only the file's dimensions, so the sampling below is chosen from them.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imagePath, options);
                options.inJustDecodeBounds = false;
                int imageHeight = options.outHeight;
                int imageWidth = options.outWidth;
                // Sampling starts at 2, so every picture is decoded at half size or less. The
                // factor doubles while both halved sides, divided by it, stay above the bounds.
                // For 8000x6000 the halves are 4000x3000; 3000/2 and 4000/2 exceed 1080 and 1920,
                // so it becomes 4, then 750 stops the loop and decoding gives 2000x1500.
                int inSampleSize = 2;
                if (imageHeight > height || imageWidth > width) {
                    final int halfHeight = imageHeight / 2;
                    final int halfWidth = imageWidth / 2;
                    while ((halfHeight / inSampleSize) > height && (halfWidth / inSampleSize) > width) {
                        inSampleSize *= 2;
                    }
                }
                options.inSampleSize = inSampleSize;
                bitmap = BitmapFactory.decodeFile(imagePath, options);

                ByteArrayOutputStream stream = null;

                while (stream == null) {
                    stream = new ByteArrayOutputStream();
                }
                // JPEG at quality 75 held fully in memory, and then again as Base64 text, which is
                // about a third larger; 300 KB of JPEG becomes roughly 400 KB of form data.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream);
                byte[] byte_arr = stream.toByteArray();
                // Base64.DEFAULT wraps the output with line breaks.
                while (encodedImage == null) {
                    encodedImage = Base64.encodeToString(byte_arr, Base64.DEFAULT);
                }
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The return value is not used; onPostExecute reads the shared fields instead.
                return "";
            }

            @Override
            protected void onPostExecute(String msg) {

                RequestParams params = new RequestParams();

                // All parameters must provide to server side
                params.put("type", "1");
                params.put("image", encodedImage);

                params.put("namefile", filename);
                params.put("latitude", lat);
                params.put("longitude", lon);
                params.put("mobile", mobileNumber);
                params.put("time", captureTime);
                params.put("address", address);
                params.put("accuracy", accuracy.toString());
                params.put("id", imageId);
                params.put("status_code", status_code);
                params.put("job_status", job_status);
                params.put("caption", caption);

                Log.i("UploadActivityUpload", filename + " " + lat + " " + lon + " " + accuracy.toString() + " " + mobileNumber + " " + captureTime + " " + status_code + " " + job_status + " " + caption);
                Log.i("UploadActivity", imageId + " " + status_code + " " + encodedImage + " " + caption);

                // The encoding dialog is dismissed before the upload dialog opens, so only one
                // spinner shows at a time.
                if (prgDialog != null) {
                    prgDialog.dismiss();
                }

                // Invoke RESTful Web Service with Http Parameters
                makeHTTPCall(params);
            }
        }.execute(null, null, null);
    }//encodeImageToString ends

    /**
     * Posts the form to url and handles the response. A 200 counts the submission, stores the
     * returned body and either re-plots the online job or deletes the offline record and moves the
     * queue on. Every other outcome ends in the retry dialog.
     */
    public void makeHTTPCall(RequestParams params) {
        int imageno = currentImageNo + 1;

        uploadStatus = getString(R.string.dialouge_uploading_image) + imageno;

        // A local dialog captured by the handler, so each call dismisses only the dialog it
        // opened.
        final ProgressDialog phpDialog;
        phpDialog = new ProgressDialog(this);
        phpDialog.setCancelable(false);
        phpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        phpDialog.setMessage(getString(R.string.dialouge_uploading_image) + imageno);
        phpDialog.show();
        isUploadingStatusShowing = true;
        statusText.setText(getString(R.string.dialouge_uploading_image));
        AsyncHttpClient client = new AsyncHttpClient();

        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                // The library can also report other success codes such as 201 here; those open the
                // retry dialog instead.
                if (statusCode == 200) {

                    uploadStatus = "Uploaded";

                    // Running count of accepted uploads kept in LoginPrefs; apply writes it
                    // without blocking.
                    editor = prefs.edit();
                    editor.putInt("TotalSubmission", prefs.getInt("TotalSubmission", 0) + 1);
                    editor.apply();

                    // Hide Progress Dialog
                    if (isUploadingStatusShowing) {

                        phpDialog.dismiss();
                    }

                    // Decoded with the platform default charset.
                    jsonData = new String(responseBody);
                    Log.i("UploadActivity09", jsonData);

                    isUploadingStatusShowing = true;

                    //Upload onlinejobs
                    if (uploadType.equals("JobsActivity")) {

                        // The server answers the job as now stored, so the back/up result reports
                        // its new status.
                        allNodes = getImageNodeFromJsonArray(jsonData);
                        plotTagsOnMap(allNodes, true);
                    }
                    //upload offline jobs one by one

                    else if (uploadType.equals(OfflineSubmission.TAG)) {

                        Log.i("UploadActivity2", imageId);
                        // The record at the current index was the one uploaded; its stored row is
                        // removed by local id before the index moves on.
                        ImageNode temp = allNodes.get(currentImageNo);
                        temp.setImageId(imageId);
                        // The server holds the accepted record now, so it is no longer kept for
                        // upload; the next fetch of the jobs taken stores the job afresh.
                        SQLStorage sqlStorage = new SQLStorage(UploadActivity.this);
                        sqlStorage.open();
                        sqlStorage.deleteImageRecordWithImageId(temp.getLocalId());
                        sqlStorage.close();
                        currentImageNo++;

                        //Take the first immediate node and search for next node
                        if (currentImageNo < allNodes.size()) {

                            // Prepares the next record, and its encode starts only if that record
                            // has a local id, so the chain runs strictly one upload at a time
                            // across responses.
                            uploadPreparationForOffline();
                        } else {
                            //When Upload is complete for all
                            plotTagsOnMap(allNodes, false);
                        }
                    }

                    // Set for both flows once a 200 arrives, even while the offline chain still
                    // has records left.
                    isUploadResultSuccesful = true;
                    statusText.setText(R.string.upload_et_status_image_successfully_uploaded);
                } else {

                    alertFailure(ERR_SERVER_GEN, "");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                // Hide Progress Dialog
                if (isUploadingStatusShowing) {
                    phpDialog.dismiss();
                }

                statusText.setText(R.string.upload_et_status_uploading_failed);
                // When Http response code is '404'
                if (statusCode == 404) {
                    Toast.makeText(getApplicationContext(), getString(R.string.toast_resources_notfound), Toast.LENGTH_LONG).show();
                }
                // When Http response code is '500'
                else if (statusCode == 500) {
                    Toast.makeText(getApplicationContext(), getString(R.string.toast_server_side_error), Toast.LENGTH_LONG).show();
                }
                // When Http response code other than 404, 500
                else {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.toast_common_error) + statusCode,
                            Toast.LENGTH_LONG).show();
                }
                // After the toast, the retry dialog lets the same fields be encoded and posted
                // again.
                alertFailure(ERR_SERVER_GEN, "");
            }
        });
    }

    // Create ArrayList of Image Nodes from Json Array
    private ArrayList<ImageNode> getImageNodeFromJsonArray(String jsonData) {

        // A null body gives null and "[]" gives an empty list. Each element is re-parsed from its
        // text into an object, and getString throws on any missing key, so a single bad element
        // discards the whole list and returns null rather than a partial list.
        ArrayList<ImageNode> jsontoimages;

        if (jsonData == null) {
            jsontoimages = null;
        } else {
            jsontoimages = new ArrayList<ImageNode>();
            try {
                JSONArray jsonArray = new JSONArray(jsonData);
                Log.i("UploadActivityAA", Integer.toString(jsonArray.length()));

                for (int index = 0; index < jsonArray.length(); index++) {
                    String element = jsonArray.get(index).toString();
                    Log.i("UploadActivityAA1", element);
                    JSONObject jobj = new JSONObject(element);
                    Log.i("UploadActivityAA2", jobj.toString());
                    // The values are positional, so a new key must go in the place the ImageNode
                    // constructor expects.
                    ImageNode temp = new ImageNode(jobj.getString("id"), jobj.getString("pic_path"), jobj.getString("latitude"),
                            jobj.getString("longitude"), jobj.getString("pic_time"), jobj.getString("status_code"),
                            jobj.getString("taken_time"), jobj.getString("site_time"), jobj.getString("final_time"),
                            jobj.getString("site_image"), jobj.getString("final_image"), jobj.getString("address"),
                            jobj.getString("garbage_type"), jobj.getString("caption"), jobj.getString("feedback"),
                            jobj.getString("accuracy"), jobj.getString("assigneddate"));
                    if (temp != null) Log.i("UploadActivityAA2", temp.getImageId());
                    jsontoimages.add(temp);
                }
            } catch (Exception e) {
                e.printStackTrace();
                jsontoimages = null;
            }
        }
        return jsontoimages;
    }

    //Show a dialog for an upload failure or a missing internet connection
    void alertFailure(int errorCode, String message) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        if (errorCode == ERR_SERVER_GEN) {
            dialog.setTitle(R.string.dialouge_upload_failed)

                    .setPositiveButton(R.string.button_try_again, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            encodeImageToString();
                        }
                    })

                    .setNegativeButton(R.string.button_cancel_upload, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                            setResult(RESULT_CANCELED);
                            intent = new Intent(UploadActivity.this, HomeActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    })

                    .create();
            dialog.show();
        }
        if (errorCode == ERR_INTERNET) {

            // OK saves the job through updateImageNode with its status raised by one and reports
            // the raised status as the result; Cancel only opens HomeActivity, and onStop then
            // finishes this activity.
            dialog.setTitle(R.string.dialouge_title_offline_jobs_record)
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();

                            SQLStorage sqlStorage = new SQLStorage(UploadActivity.this);
                            sqlStorage.open();

                            // For example, status "1" is stored and reported as "2"; a non-numeric
                            // status throws here.
                            Integer newStatus = (Integer.parseInt(status_code) + 1);
                            int isInsertionSuccessful = sqlStorage.updateImageNode(imageId, status_code,
                                    newStatus.toString(), imagePath, captureTime, lat, lon,
                                    accuracy, caption, job_status);

                            // The toast shows the value returned by updateImageNode, which is also
                            // logged as a success flag when it is above zero.
                            Toast.makeText(getApplicationContext(), getString(R.string.string_record) + isInsertionSuccessful +
                                    getString(R.string.string_stored), Toast.LENGTH_SHORT).show();
                            Log.i("UploadActivity03", Boolean.toString(isInsertionSuccessful > 0));

                            sqlStorage.close();
                            startReturnIntentResult(imageId, newStatus.toString());
                        }
                    })

                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                            intent = new Intent(UploadActivity.this, HomeActivity.class);
                            startActivity(intent);

                        }
                    })

                    .setMessage(getString(R.string.dialouge_message_store_locally))
                    .create();
            dialog.show();
        }
    }

    //return to activity from which upload activity is called
    private void startReturnIntentResult(String imageId, String newstatuscode) {

        // Only sets the result; each caller finishes the activity itself. The result code comes
        // from isUploadResultSuccesful, and the status and id travel as extras in both cases.
        Intent uploadIntent = new Intent();
        uploadIntent.putExtra(getString(R.string.IMAGESTATUS), newstatuscode);
        uploadIntent.putExtra(getString(R.string.IMAGEID), imageId);

        if (isUploadResultSuccesful) {
            setResult(RESULT_OK, uploadIntent);
            Log.d("UploadActivity8989", imageId + " " + newstatuscode + "RESULT_OK");
        } else {
            setResult(RESULT_CANCELED, uploadIntent);
            Log.d("UploadActivity8989", imageId + " " + newstatuscode + "RESULT_CANCELED");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_upload, menu);
        return true;
    }

    /**
     * Every menu item, not only Up, reports the result and finishes, using the same choice as
     * onBackPressed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        if (allNodes != null && allNodes.size() > 0) {
            ImageNode temp = allNodes.get(0);
            Log.d(TAG, temp.getImageId() + " " + temp.getStatus());
            startReturnIntentResult(temp.getImageId(), temp.getStatus());
        } else {
            Log.d(TAG, imageId + " " + status_code);
            startReturnIntentResult(imageId, status_code);
        }
        finish();

        return super.onOptionsItemSelected(item);
    }

    // This call back function enabling google map service
    @Override
    public void onMapReady(GoogleMap googleMap) {

        //When Ready to use map
        map = googleMap;

        // Enables gestures, zoom buttons, compass and the my-location button.
        UiSettings uisettings = map.getUiSettings();
        uisettings.setAllGesturesEnabled(true);
        uisettings.setZoomControlsEnabled(true);
        uisettings.setCompassEnabled(true);
        uisettings.setMyLocationButtonEnabled(true);


        boolean isGPSEnabled = false;

        // the my-location layer needs a granted location permission
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            isGPSEnabled = true;
        }

        if (isGPSEnabled) {
            map.setMyLocationEnabled(true);
        }

        // Returning false keeps the map's default click behaviour, so the info window still opens
        // with the rewritten title.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                try {

                    if (markerMap.size() != 0) {
                        // The map lookup yields an Integer that is unboxed; a title with no entry
                        // throws, and the catch below only logs it.
                        selectMarker(marker, markerMap.get(marker.getTitle()));
                    }
                } catch (Exception e) {
                    Log.i("UploadActivity0", marker.getTitle());
                }
                return false;
            }
        });

    }

    /**
     * Rebuilds the marker title from the node's status: "0" to "3" map to the garbage type plus
     * the reported, acknowledged, work-started or closed text. For example, status "2" gives the
     * garbage type followed by the work-started text. Any other status is appended as it stands.
     */
    private void selectMarker(Marker marker, int nodeIndex) {

        ImageNode im = allNodes.get(nodeIndex);
        String title = getString(R.string.marker_title_complain_no) +
                im.getImageId() + ")";


        String status = im.getStatus();

        if (status.equals("0")) {
            status = im.getGarbageType() + getString(R.string.marker_title_status_reported);
        }
        else if (status.equals("1")) {

            status = im.getGarbageType() + getString(R.string.marker_title_status_acknowledged);
        }
        else if (status.equals("2")) {

            status = im.getGarbageType() + getString(R.string.marker_title_status_work_started);
        }
        else if (status.equals("3")) {

            status = im.getGarbageType() + getString(R.string.marker_title_status_closed);
        }
        marker.setTitle(title + status);
    }

    // plot All allNodes on the Google Map; a null list, from an answer that could not be read,
    // plots nothing
    void plotTagsOnMap(ArrayList<ImageNode> allNodes, boolean clearMap) {

        // Both the map and the list are needed; before onMapReady or after an unreadable answer,
        // this does nothing.
        if (map != null && allNodes != null) {

            // Clearing also resets markerMap so titles map only to the new list; without clearing,
            // markers are added on top of the old ones.
            if (clearMap) {
                map.clear();
                markerMap = new HashMap<>();
            }

            for (int j = 0; j < allNodes.size(); j++) {

                ImageNode temp = allNodes.get(j);
                // The status must be numeric. Values 0 to 3 pick red, orange, yellow or green; any
                // other value keeps the default icon and an empty status text.
                int colorOfMarker = Integer.parseInt(temp.getStatus());

                MarkerOptions markerOptions = new MarkerOptions();

                // Latitude and longitude strings must parse as numbers, or plotting stops with an
                // exception.
                LatLng latLng = new LatLng(Double.parseDouble(temp.getLat()), Double.parseDouble(temp.getLon()));

                String title = getString(R.string.marker_title_complain_no) + temp.getImageId() + ")";
                String status = "";
                if (colorOfMarker == 0) {
                    markerOptions.icon(BitmapDescriptorFactory
                            .defaultMarker(BitmapDescriptorFactory.HUE_RED));
                    status = temp.getGarbageType() + getString(R.string.marker_title_status_reported);
                } else if (colorOfMarker == 1) {
                    markerOptions.icon(BitmapDescriptorFactory
                            .defaultMarker(BitmapDescriptorFactory.HUE_ORANGE));
                    status = temp.getGarbageType() + getString(R.string.marker_title_status_acknowledged);
                } else if (colorOfMarker == 2) {
                    markerOptions.icon(BitmapDescriptorFactory
                            .defaultMarker(BitmapDescriptorFactory.HUE_YELLOW));
                    status = temp.getGarbageType() + getString(R.string.marker_title_status_work_started);
                } else if (colorOfMarker == 3) {
                    markerOptions.icon(BitmapDescriptorFactory
                            .defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
                    status = temp.getGarbageType() + getString(R.string.marker_title_status_closed);
                }
                markerOptions.title(title)
                        .position(latLng)
                        .snippet(getString(R.string.marker_message_type) + status + ") ");
                map.addMarker(markerOptions);

                // Keys are titles built from the image id, so a later node with the same id
                // replaces the earlier index.
                if (markerMap.get(title) == null || markerMap.get(title) != j) {
                    markerMap.put(title, j);
                }

            }
            //Point to the first location
            if (allNodes.size() != 0) {
                // Centres the camera on the first node at zoom level 16.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(allNodes.get(0).getLat()), Double.parseDouble(allNodes.get(0).getLon())), 16));
            }
        }
    }

    // Get Current address
    public List<Address> getGeocoderAddress(Context context) {

        // Asks for one address at most. When offline, or when the geocoder throws IOException, it
        // returns null; lat and lon must parse as numbers.
        int geocoderMaxResults = 1;
        Log.i("UploadActivity", "Address00" + internet.isOnline());

        if (internet.isOnline()) {

            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            Log.e("UploadActivity", "Address01 connect to Geocoder");
            try {
                // Connect to Geocode, get max 1 address
                List<Address> addresses = geocoder.getFromLocation(Double.parseDouble(lat), Double.parseDouble(lon), geocoderMaxResults);
                Log.i("UploadActivity", "Address03" + addresses.size());
                return addresses;
            } catch (IOException e1) {
                Log.e("UploadActivity", "Cannot connect to Geocoder" + e1);
            }
        }
        return null;
    }

    public void updateCurrentAddress() {

        // Joins every line of the first result, each followed by a newline; two lines give
        // "line0\nline1\n". A null or empty result gives the address-not-available text.
        List<Address> currentAddress = getGeocoderAddress(this);
        address = "";

        if (currentAddress != null && currentAddress.size() != 0) {
            for (int i = 0; i <= currentAddress.get(0).getMaxAddressLineIndex(); i++) {
                address += currentAddress.get(0).getAddressLine(i) + "\n";
            }
        } else address = getString(R.string.address_not_available);

    }//end of updateCurrentAddress

}//end of UploadActivity
