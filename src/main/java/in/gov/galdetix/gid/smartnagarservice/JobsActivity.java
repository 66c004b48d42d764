/*
 * Lets the user photograph one job, tag it with the device location and a work outcome, pass
 * everything to UploadActivity, and hand its result back to the caller. onCreate reads the job
 * details from the intent extras, onStart registers for location updates, and onStop removes them
 * and copies the best fix into the old* fields. The camera button writes a temp JPEG under
 * Pictures/"Smart Nagar"; when the camera returns, a reduced preview is shown and upload is
 * enabled. Upload only goes ahead once a fix is better than 50 m and an outcome radio button is
 * chosen. The upload's image id and status are then returned with RESULT_OK or RESULT_CANCELED,
 * and the activity finishes.
 */
package in.gov.galdetix.gid.smartnagarservice;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The activity registers itself with LocationManager as the listener, and one onClick handles both
 * buttons.
 */
public class JobsActivity extends ActionBarActivity implements View.OnClickListener, LocationListener {
    static final String TAG = "JobsActivity";
    static final String MOBILE = "KeymobileNumber";
    static final int REQUEST_IMAGE_CAPTURE = 1;
    static final int REQUEST_IMAGE_UPLOAD = 2000;
    static final int REQUEST_JOB_ACTIVITY = 1999;
    /**
     * Static and set by createImageFile; it holds the temp file's prefix only, not the full name.
     */
    static String filename;
    /**
     * Codes passed to alertFailure; 5 and 6 have no branch there and so end in its generic
     * "Unknown Error" dialog.
     */
    static int ERR_INTERNET = 1, ERR_POSITION = 2, ERR_VEHICLENOTSELECTED = 3, ERR_VEHICLEJOBSFOUND = 4, ERR_JOBSTATUSNOTCHECKED = 7, ERR_NOJOBS_FOUND = 5, ERR_SERVER = 6, ERR_IMAGECAPTURE = 11;
    String userMobile;
    String captureTime;
    String address = "";
    String assignedDateTime;
    String imageid, imageStatus;
    /**
     * Static, so it outlives this instance for the life of the process; createImageFile sets it
     * and the camera result reads it.
     */
    private static String imagePath;
    SharedPreferences prefs;
    Bitmap bitmap;
    Bundle bundle;
    NetworkStatus internet;
    /**
     * Fix time in milliseconds of the last accepted reading; 0 until one is accepted.
     */
    long oldTiime = 0;
    String job_status;
    boolean isWorkTypeChecked = false;
    private String requesterType;
    Double imagelatitude, imagelongitude;
    private Double imageaccurary;
    String caption = "";
    String garbage_type = "";
    String timeStamp;
    /**
     * Copies of the best fix taken in onStop, read back by onStart only on its else branch.
     */
    float oldaccuracy;
    Double oldlatitude,oldlongitude;
    Uri fileURI;
    Button cameraButton, uploadButton, uploadLater;
    ImageView preview;
    LinearLayout captionLayout;
    TextView tvlocationStatus;
    EditText etCaption;
    Location location; // location in GPS Terms
    /**
     * Best accepted fix; these stay null until updateGPSCoordinates accepts a reading.
     */
    Double latitude, longitude;
    private float accurary;

    // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // in m
    boolean isGPSTrackingEnabled = false;
    boolean isGPSEnabled = false;
    boolean islocationFixed = false;
    String provider_info = "";
    // The minimum time between updates in milliseconds
    private static long MIN_TIME_BW_UPDATES = 0;
    private static long MAX_TIME_BW_UPDATES = 30000;
    String actvityresult;
    // Declaring a Location Manager
    protected LocationManager locationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jobs);
        // 10000 m is a starting value that any real reading beats, and it also fails the 50 m
        // upload check until a fix arrives.
        accurary = 10000;
        oldaccuracy=10000;
        bundle = getIntent().getExtras();
        // Needs non-null extras, because the bundle is dereferenced directly.
        extractBundle();
        //Initialised Network Status
        internet = NetworkStatus.getInstance(this.getBaseContext());
        //check for Network Connectivity
        Log.i(TAG + "01", Boolean.toString(internet.isOnline()));
        initialiseView();
    }

    void extractBundle() {
        // extract values coming from last activity
        requesterType = bundle.getString(getString(R.string.ACTIONPURPOSE));
        userMobile = bundle.getString(getString(R.string.MOBILE));
        imageid = bundle.getString(getString(R.string.IMAGEID));
        imageStatus = bundle.getString(getString(R.string.IMAGESTATUS));
        garbage_type=bundle.getString(getString(R.string.GARBAGETYPE));
        // new Double(String) throws NullPointerException on a missing extra and
        // NumberFormatException on non-numeric text, so the caller must send these three as
        // numeric strings.
        imagelatitude = new Double(bundle.getString(getString(R.string.LATITUDE)));
        imagelongitude = new Double(bundle.getString(getString(R.string.LONGITUDE)));
        imageaccurary = new Double(bundle.getString(getString(R.string.ACCURACY)));
        assignedDateTime=bundle.getString(getString(R.string.ASSIGNEDTIME));
    }

    void initialiseView() {
        captionLayout= (LinearLayout)findViewById(R.id.captionLayout);
        captionLayout.setVisibility(View.INVISIBLE);
        etCaption = (EditText) findViewById(R.id.etCaption);
        etCaption.setText(caption);
        preview = (ImageView) findViewById(R.id.preview);
        uploadButton = (Button) findViewById(R.id.uploadButton);
        uploadButton.setEnabled(false);
        uploadButton.setOnClickListener(this);
        tvlocationStatus=((TextView)findViewById(R.id.tvjoblocationStatus));
        tvlocationStatus.setText("Locating");
        cameraButton = (Button) findViewById(R.id.cameraButton);
        cameraButton.setOnClickListener(this);
        initialisedRadioGroup();
        setupDrawer();
    }

    void initialisedRadioGroup() {
        final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.rgWorkType);
        // The id is the group's own, not a button's, and the listener is attached only afterwards,
        // so job_status stays unset until the user picks.
        radioGroup.check(R.id.rgWorkType); //Remove Selection

        // get the reference of RadioButtons
        final RadioButton rdWorkTaken = (RadioButton) findViewById(R.id.radioWorkTaken);
        final RadioButton radioCouldNotDoWork = (RadioButton) findViewById(R.id.radioCouldNotDoWork);
        // Throws NumberFormatException if the status is not an integer; codes other than 1 or 2
        // keep the layout's button texts.
        int numbericImageStatus = Integer.parseInt(imageStatus);
        //Apply text to the radio buttons according to the image status
        if (numbericImageStatus == 1) {
            rdWorkTaken.setText(getString(R.string.work_type_work_taken));
            radioCouldNotDoWork.setText(getString(R.string.work_type_could_not_do_work));
        }
        else if(numbericImageStatus == 2) {
            rdWorkTaken.setText(getString(R.string.work_type_work_complete));
            radioCouldNotDoWork.setText(getString(R.string.work_type_could_not_complete));
        }
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The first button maps to job_status "1" and the second to "2";
                // startUploadActivity sends this as WORKTYPE.
                switch (checkedId) {
                    case R.id.radioWorkTaken:
                        job_status = "1";
                        isWorkTypeChecked = true;
                        break;
                    case R.id.radioCouldNotDoWork:
                        job_status = "2";
                        isWorkTypeChecked = true;
                        break;
                }
            }
        });
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG + "0111", "onStart");
        // onStop sets locationManager to null, so after a stop this first branch runs; the best
        // fix stays in accurary, latitude and longitude, which onStop does not clear.
        if (locationManager == null) {
            setLocationManager();
        } else {
            setLocationManager();
            accurary = oldaccuracy;
            latitude = oldlatitude;
            longitude = oldlongitude;
        }
        //get the accurate information
        updateGPSCoordinates();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG + "0112", "onStop");
        if (locationManager != null) {
            // Stops updates while the activity is hidden. Clearing islocationFixed means upload
            // needs a fresh reading after returning, and clearing isGPSEnabled makes
            // setLocationManager look up the provider again.
            locationManager.removeUpdates(this);
            locationManager = null;
            islocationFixed = false;
            oldaccuracy=accurary;
            oldlatitude=latitude;
            oldlongitude=longitude;
            isGPSEnabled = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Returns the image id and status with RESULT_CANCELED so the caller can tell which job
        // was left. The result is set before the parent handling finishes the activity.
        Intent returnIntent = new Intent();
        returnIntent.putExtra(getString(R.string.IMAGEID), imageid);
        returnIntent.putExtra(getString(R.string.IMAGESTATUS), imageStatus);
        setResult(RESULT_CANCELED, returnIntent);
        super.onBackPressed();
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG + "9999", "requestCode " + requestCode + "  resultCode" + resultCode);
        // Check which request we're responding to
        switch (requestCode) {
            case REQUEST_IMAGE_CAPTURE:
                if (resultCode == RESULT_OK) {
                    // Stamped when the camera returns, not when the file was created, so it can
                    // differ from the name's timestamp.
                    captureTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // down sizing image
                    options.inSampleSize = 3;
                    bitmap = BitmapFactory.decodeFile(imagePath, options);
                    preview.setImageBitmap(bitmap);
                    if (imagePath != null) {
                        uploadButton.setEnabled(true);
                        captionLayout.setVisibility(View.VISIBLE);
                        // Pulls in the latest reading so the coordinates match the moment of
                        // capture.
                        updateGPSCoordinates();
                    }
                } else {
                    alertFailure(ERR_IMAGECAPTURE);
                }
                break;
            case REQUEST_IMAGE_UPLOAD:
                // Expects UploadActivity to return an intent carrying IMAGEID and IMAGESTATUS
                // extras; a null intent or null extras would throw here.
                Bundle res = data.getExtras();
                String resultImageId = res.getString(getString(R.string.IMAGEID));
                String resultStatus = res.getString(getString(R.string.IMAGESTATUS));
                Intent returnIntent = new Intent();
                returnIntent.putExtra(getString(R.string.IMAGEID), resultImageId);
                returnIntent.putExtra(getString(R.string.IMAGESTATUS), resultStatus);
                // Passes UploadActivity's outcome straight through to this activity's caller,
                // along with its id and status.
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK, returnIntent);
                } else {
                    setResult(RESULT_CANCELED, returnIntent);
                }
                finish();
                break;
        }
    }

    /**
     * Runs only after onClick's checks pass, so latitude and longitude hold a fix whose accuracy
     * was under 50 m.
     */
    void startUploadActivity() {
        // upload a image with description too
        Intent iUploadActivity;
        iUploadActivity = new Intent(this, UploadActivity.class);
        Bundle uploadExtras = new Bundle();//Initialised with Relevent Data
        uploadExtras.putString(getString(R.string.ACTIONPURPOSE), "JobsActivity");
        uploadExtras.putString(getString(R.string.FILENAME), filename);
        uploadExtras.putString(getString(R.string.CAPTURETIME), captureTime);
        uploadExtras.putString(getString(R.string.FILEPATH), imagePath);
        uploadExtras.putString(getString(R.string.MOBILE), userMobile);
        uploadExtras.putString(getString(R.string.IMAGEID), imageid);
        uploadExtras.putString(getString(R.string.ASSIGNEDTIME), assignedDateTime);
        uploadExtras.putString(getString(R.string.LATITUDE), latitude.toString());
        uploadExtras.putString(getString(R.string.LONGITUDE), longitude.toString());
        // The float accuracy is widened to double before conversion, e.g. 12.5f gives "12.5".
        uploadExtras.putString(getString(R.string.ACCURACY), Double.toString(accurary));
        uploadExtras.putString(getString(R.string.IMAGESTATUS), imageStatus);
        uploadExtras.putString(getString(R.string.GARBAGETYPE), garbage_type);
        uploadExtras.putString(getString(R.string.WORKTYPE), String.valueOf(job_status));
        // This refresh runs after LATITUDE, LONGITUDE and ACCURACY are stored, so it does not
        // change what this upload carries.
        updateGPSCoordinates();
        uploadExtras.putString(getString(R.string.ADDRESS), address);
        caption = etCaption.getText().toString();
        // An empty caption is replaced by the default caption string resource.
        if(caption.isEmpty()) {
            caption = getResources().getString(R.string.reporting_activity_text_caption);
        }
        uploadExtras.putString(getString(R.string.CAPTION), caption);
        iUploadActivity.putExtras(uploadExtras);
        // The result is handled in onActivityResult under REQUEST_IMAGE_UPLOAD.
        startActivityForResult(iUploadActivity, REQUEST_IMAGE_UPLOAD);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cameraButton:
                Intent takePicIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // If no app can take photos, the click does nothing.
                if (takePicIntent.resolveActivity(getPackageManager()) != null) {
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        // This local variable shadows the field of the same name, and the field is
                        // never set.
                        Uri fileURI = Uri.fromFile(photoFile);
                        takePicIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileURI);
                        // The camera app writes the full image into photoFile instead of returning
                        // a thumbnail.
                        startActivityForResult(takePicIntent, REQUEST_IMAGE_CAPTURE);
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().
                                getString(R.string.toast_image_creation_problem),Toast.LENGTH_SHORT).show();
                        Log.e("Camera Activity", "Image Creation Problem");
                    }

                }
                break;
            case R.id.uploadButton:

                // accuracy must be better than 50 meters
                if (islocationFixed && accurary < 50.0F) {
                    if (isWorkTypeChecked)
                        startUploadActivity();
                    else alertFailure(ERR_JOBSTATUSNOTCHECKED);
                } else
                    alertFailure(ERR_POSITION);
                break;
        }
    }

    private File createImageFile() throws IOException {
        // The format has one-second resolution; createTempFile below keeps two names made in the
        // same second apart.
        timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp;
        this.filename = imageFileName;
        File storageDir = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), "Smart Nagar");
        if (!storageDir.exists()) {
            storageDir.mkdirs();
            for(int i = 0; i< 5; i++)
                Log.e("Camera Activity", "Storage Directory Problem Solved");
        }
        // createTempFile puts generated characters between prefix and suffix, so the real file
        // name is longer than filename, which keeps only the prefix.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        // Save the file path
        imagePath = image.getAbsolutePath();
        return image;
    }


    void setupDrawer() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        // Any menu item, including Up, closes the activity.
        finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * The provider is looked up only while isGPSEnabled is false, and GPS is preferred over
     * network. The local provider_info shadows the field, so when the lookup is skipped it stays
     * "" and no updates are requested.
     */
    public void setLocationManager() {
        String provider_info = "";
        try {
            if (!isGPSEnabled) {
                // getting GPS status
                locationManager = (LocationManager) this.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
                isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                // getting network status
                boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                if (isGPSEnabled) {
                    this.isGPSTrackingEnabled = true;
                    Log.d(TAG, "Application uses GPS Service");
                    provider_info = LocationManager.GPS_PROVIDER;
                } else if (isNetworkEnabled) {
                    this.isGPSTrackingEnabled = true;
                    Log.d(TAG, "Application use Network State to get GPS coordinates");
                    provider_info = LocationManager.NETWORK_PROVIDER;
                }
            }
            // check permissions at run time
            if (!provider_info.isEmpty()) {
                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Setting the flag also makes later calls skip the lookup until onStop clears
                    // it.
                    isGPSEnabled = true;//To prevent it from working
                } else {
                    // Updates are requested from the chosen provider, GPS or network.
                    locationManager.requestLocationUpdates(provider_info, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    if (locationManager != null) {
                        // A cached last location gives an immediate reading; if it is null,
                        // updateGPSCoordinates does nothing.
                        location = locationManager.getLastKnownLocation(provider_info);
                        updateGPSCoordinates();
                    }
                }
            }

        } catch (Exception e) {
            // Any exception, such as a SecurityException from the provider calls, is only logged,
            // and the activity carries on without updates.
            Log.e(TAG, "Cannot connect to LocationManager", e);
        }
    }

    /**
     * Codes 1 to 4 show short toasts, 11 and 7 show dialogs, and any other code shows the generic
     * error dialog.
     */
    void alertFailure(int status) {
        if (status == ERR_INTERNET) {
            Toast.makeText(getApplicationContext(), "No Network Connection", Toast.LENGTH_SHORT).show();
        } else if (status == ERR_VEHICLENOTSELECTED) {
            Toast.makeText(getApplicationContext(), "No Vehicle Selected", Toast.LENGTH_SHORT).show();
        } else if (status == ERR_POSITION) {
            Toast.makeText(getApplicationContext(), "Accurate Position Not Achieved", Toast.LENGTH_SHORT).show();
        } else if (status == ERR_VEHICLEJOBSFOUND) {
            Toast.makeText(getApplicationContext(), "Unable to get Vehicles details", Toast.LENGTH_SHORT).show();
        } else if (status == ERR_IMAGECAPTURE) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(JobsActivity.this);
            dialog.setTitle(getResources().getString(R.string.dialogue_title_image_capture_error))
                    .setMessage(getResources().getString(R.string.message_take_another_image))
                    .setPositiveButton(getResources().getString(R.string.button_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create();
            dialog.show();
        } else if (status == ERR_JOBSTATUSNOTCHECKED) {
            // Both buttons do nothing besides the dialog's own dismissal; with
            // setCancelable(false) the user must press OK.
            final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            builder1.setTitle(getResources().getString(R.string.dialogue_title_job_status));
            builder1.setMessage(getResources().getString(R.string.dialogue_message_job_status));
            builder1.setPositiveButton(getResources().getString(R.string.button_ok), dialogClickListener);
            builder1.setCancelable(false);
            AlertDialog dialog = builder1.create();
            dialog.show();
        } else {
            AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Error!").setMessage("Unknown Error").setCancelable(false)
                    .setPositiveButton("Go Back.", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int arg1) {
                        }
                    }).create();
            dialog.show();
        }
    }

    /**
     * Accepts the stored reading as the new best fix if it is more accurate than the current one,
     * or if its fix time is over 3000 ms after the last accepted one. For example, with a best of
     * 20 m at time 1000, a 30 m reading at 3500 is rejected (2500 ms), but one at 4500 is accepted
     * (3500 ms) and the best becomes 30 m. A reading without accuracy is ignored.
     */
    public void updateGPSCoordinates() {
        if (location != null) {
            if (location.hasAccuracy()) {
                islocationFixed = true;
                // Shows the current best and the new reading as pairs, before the acceptance test
                // below runs.
                tvlocationStatus.setText("Accuracy :" + (String.format("%.5f", accurary)) + "/" + (String.format("%.5f", location.getAccuracy())) + ") (Lat :" + (String.format("%.5f", latitude)) + "/" + (String.format("%.5f", location.getLatitude())) + " Lon :" + (String.format("%.5f", longitude)) + "/" + (String.format("%.5f", location.getLongitude())));
                float newAccurary = location.getAccuracy();
                // Fix time in milliseconds since the epoch; 0 means no time, which cannot pass the
                // time test.
                long currentTiime = location.getTime();
                Log.i(TAG + "0011", newAccurary + " " + accurary);
                if (accurary > newAccurary || ((currentTiime > 0) && (currentTiime - oldTiime) > 3000)) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    accurary = location.getAccuracy();
                    oldTiime = currentTiime;
                }
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.i(TAG + "09", "OnLocationChangedListener");
        // Every update, the first one included, refreshes the coordinates.
        islocationFixed = true;
        this.location = location;
        updateGPSCoordinates();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
