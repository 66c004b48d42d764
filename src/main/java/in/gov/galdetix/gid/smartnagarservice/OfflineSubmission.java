package in.gov.galdetix.gid.smartnagarservice;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;

//Class responsible to submitted offline Jobs
public class OfflineSubmission extends ActionBarActivity implements OnMapReadyCallback,
        View.OnClickListener {

    //Tag to store the name
    public static String TAG = "OfflineSubmission";
    //Error codes associated with the submission
    static int ERR_INTERNET = 1;
    /**
     * Only ERR_POSITION, ERR_TAGS_FOUND and ERR_NOJOBS_FOUND have a branch in alertFailure. Other
     * codes show nothing.
     */
    static int ERR_POSITION = 2;
    static int ERR_NOJOBS_FOUND = 5;
    static int ERR_TAGS_FOUND = 9;
    static int ERR_SERVER_GEN = 8;
    // Variable representing Google Map
    GoogleMap map;
    //Map Fragment
    MapFragment mapFragment;
    //User's SharedPreferences
    private SharedPreferences prefs;
    //Variable to latitude and longitude and acuuracy
    private Double latitude, oldlatitude;
    private Double longitude, oldlongitude;
    private float oldaccuracy, accuracy;
    // Variable to held mobile number
    private String mobileNumber;
    //Variable representing garbage type and url for server submission
    private String garbage_type, url = "";
    //Variable representing marker type and requester
    private String markerType, actvityRequester;
    //Called upload image button in the layout
    private Button uploadButton;

    NetworkStatus internet;
    //List to store images details of Offline jobs
    //Instance of ImageNode conatins details of each jobs
    ArrayList<ImageNode> imageNodes;

    /*Below instance var are responsible for rendering the menu on the screen. */
    DrawerLayout offlineDrawerLayout;
    ListView offlineListView;
    ActionBarDrawerToggle mDrawerToggle;
    // Marker Management related variables
    HashMap<String, Integer> markerMap;
    MarkerOptions markerOptions;
    LatLng latLng;
    private Circle smallCircle;
    private Bundle bundle;
    private ProgressDialog prgDialog;

    //OnCreate function is called when an intent is launched
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_submission);

        //Shared prefs are needed while extracting the bundle
        prefs = getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);
        // Retrieve bundle sent along with intent
        extractBundle();
        //Extracting user mobile number from shared prefs
        //This user's mobile number has been sent along with intente above.
        //But it can be null so need to verify if it is NULL.
        if (prefs.getBoolean("LoginKey", false)) {
            // Get Mobile Number stored in shared preferences
            mobileNumber = (prefs.getString("UserMobile", "0123456789"));
        }

        // Initialization of internet connection instance
        internet = NetworkStatus.getInstance(getBaseContext());
        // Marker Type 4 means all jobs are shown
        markerType = "4";

        //Initializign all the views in this page
        initialiseView();
    }

    void getTags() {
        SQLStorage storage = new SQLStorage(this);
        storage.open();
        //Retrieve pending jobs from the database to imageNodes list
        imageNodes = storage.getDbArrayListOfImageNodes(false);
        storage.close();

    }

    //Initializing all views on this page
    void initialiseView() {
        //Find layout inflated
        offlineDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        //Finding list view
        offlineListView = (ListView) findViewById(R.id.left_drawer);
        //Finding fragment map
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.offlinemap);
        // Initializing the map fragment
        mapFragment.getMapAsync(this);
        //Below if condition checks if the intent launch was equal to it self or not
        //In case it was it retrieves jobs from the database
        if (getIntent().getStringExtra(getString(R.string.ACTIONPURPOSE)).equals(TAG)) {
            // The launching intent must carry ACTIONPURPOSE, or equals throws. Jobs are loaded
            // only when it equals TAG, otherwise imageNodes stays null.
            getTags();
        }
        //This code handles animation of the drawer layout on clicking menu toggle
        mDrawerToggle = new ActionBarDrawerToggle(this, offlineDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Set title once drawer is closed
                getSupportActionBar().setTitle(R.string.title_drawer_closed_offline_submission);
            }
            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Set title once drawer is opened
                getSupportActionBar().setTitle(R.string.itle_drawer_open_offline_submission);

            }
        };
        //Enabling the drawer indicator
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        offlineDrawerLayout.setDrawerListener(mDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // With the map not ready yet, onMapReady plots the jobs and makes the drawer menu
        if (this.map != null) {
            //Plotting job markers ie. jobs location on the map
            plotTagsOnMap();
            //Creating drawer menu of list of jobs
            creatDrawerMenu();
        }
        //Initialize upload image button
        uploadButton = (Button) findViewById(R.id.upLoadAll);
        uploadButton.setEnabled(true);
        //Adding on click listener for upload button
        uploadButton.setOnClickListener(this);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(OfflineSubmission.this, HomeActivity.class);
        // Back always leads to HomeActivity rather than to whatever screen was below this one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        // Related to above hamburger to left-right arrow toggle
        mDrawerToggle.syncState();
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //Pass any configuration change to the drawer toggles
        mDrawerToggle.onConfigurationChanged(newConfig);
    }
    @Override
    protected void onStop() {
        super.onStop();
        //When leaving this page finish this page
        finish();
    }
    //Generate alert message depending on the status
    void alertFailure(int err, String errorCause) {
        //When an accurate position is unavailable
        if (err == ERR_POSITION) {
            Toast.makeText(
                    getApplicationContext(),
                    getResources().getString(R.string.toast_err_unable_to_get_acuurate_position),
                    Toast.LENGTH_SHORT).show();
            //When there are no jobs to show
        } else if (err == ERR_TAGS_FOUND) {
            // Raised by plotTagsOnMap when there are no jobs. It only shows a toast, and the
            // screen stays open.
            Toast.makeText(
                    getApplicationContext(),
                    getResources()
                            .getString(R.string.toast_no_record_found),
                    Toast.LENGTH_SHORT).show();
        //When there is not jobs in the selected range
        } else if (err == ERR_NOJOBS_FOUND) {
            // errorCause is appended to the toast text. The dialog below cannot be cancelled, and
            // its only button returns to HomeActivity.
            Toast.makeText(
                    getApplicationContext(),
                    getResources().getString(R.string.toast_err_no_jobs_in_the_range)
                            + errorCause, Toast.LENGTH_LONG).show();

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(R.string.dialouge_title_error).setMessage(R.string.dialouge_message_nothing_to_submit)
                    .setCancelable(false)
                    .setPositiveButton(R.string.button_go_back,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    Intent intent = new Intent(OfflineSubmission.this, HomeActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    finish();
                                }
                            }).create().show();
        }
    }

    //Place tags in drawer menu
    void creatDrawerMenu() {
        if (this.imageNodes != null && this.imageNodes.size() != 0) {
            //Show the last job in the list
            ImageNode temp = this.imageNodes.get(this.imageNodes.size() - 1);
            // Coordinates are stored as strings. A null or non-numeric value throws here.
            Double lat = Double.parseDouble(temp.getLat());
            Double lon = Double.parseDouble(temp.getLon());
            LatLng latLng = new LatLng(lat, lon);
            this.map.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        }
        //Passing the jobs list to jobs menu adapter
        offlineListView.setAdapter(new JobsMenuAdapter(getBaseContext(),
                R.layout.list_row_customadapaterrecents_design, imageNodes));

        offlineListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override  // Callback on item clicked in the list
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
    }

    //Plotting of job location on the map
    void plotTagsOnMap() {
        //Creating a instance of marker map which is used to stored marker details
        markerMap = new HashMap<>();
        //ImageNode size is High it means they had some data inside them
        if (this.imageNodes != null && this.imageNodes.size() > 0) {
            this.map.clear();
            for (int i = 0; i < this.imageNodes.size(); i++) {
                ImageNode node = this.imageNodes.get(i);
                //Getting status of jobs to decide in which state it is on the map
                int status = Integer.parseInt(node.getStatus());
                //Marker type 4 shows every job, otherwise only jobs with the matching status
                if (this.markerType.equals("4") || node.getStatus().equals(this.markerType)) {
                    //Creating instance of Markeroptions to display job accordingly
                    MarkerOptions markerOptions = new MarkerOptions();
                    //Creating instance of LatLng to extract latitude and longitude of the job
                    LatLng latLng = new LatLng(Double.parseDouble(node.getLat()), Double.parseDouble(node.getLon()));
                    //Extracting title of marker
                    String title = getString(R.string.marker_title_complain_no) + node.getImageId() + ")";
                    // A status outside 0 to 3 keeps the default marker icon and an empty message.
                    String message = "";

                    //Job status 0 means reported
                    if (status == 0) {
                        // Hues 0, 30, 60 and 120 are red, orange, yellow and green, matching the
                        // icons in JobsMenuAdapter.
                        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                        message = node.getGarbageType()+getString(R.string.marker_title_status_reported);
                    }
                    //If job status is acknowledged result to 1
                    else if (status == 1) {
                        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE));
                        message = node.getGarbageType()+getString(R.string.marker_title_status_acknowledged);
                    }
                    //If job status is 2 it means work started
                    else if (status == 2) {
                        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW));
                        message = node.getGarbageType()+getString(R.string.marker_title_status_work_started);
                    }
                    //Means the job is completed
                    else if (status == 3) {
                        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
                        message = node.getGarbageType()+getString(R.string.marker_title_status_closed);
                    }
                    //Marker options to be set to be displayed in the layout
                    markerOptions.title(title).position(latLng).snippet(getString(R.string.marker_message_type) + message+") ");
                    //Adding the marker to the map
                    this.map.addMarker(markerOptions);
                    //Storing the details of the particular marker
                    markerMap.put(title, i);
                }
            }
            // Point less to move of it doesnt have any marker
            if (this.imageNodes.size() != 0) {
                // Move map to the first job in the list
                this.map.moveCamera(CameraUpdateFactory.
                        newLatLngZoom(
                                new LatLng(Double
                                        .parseDouble(this.imageNodes
                                                .get(0).getLat()),
                                        Double.parseDouble(this.imageNodes
                                                .get(0).getLon())), 14.0F));
            }
        } else {
            //There are no jobs to be show
            alertFailure(ERR_TAGS_FOUND, "");
        }

    }

    //Called when map is loaded
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        //Types of map UI setting is set
        UiSettings mapSettings;
        mapSettings = this.map.getUiSettings();
        mapSettings.setAllGesturesEnabled(true);
        mapSettings.setZoomControlsEnabled(true);
        mapSettings.setCompassEnabled(true);
        mapSettings.setMyLocationButtonEnabled(true);
        //Checking if location permission is granted
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) {
            // The marker click listener below is registered only when a location permission is
            // granted. Without one, tapping a marker opens no dialog.
            map.setMyLocationEnabled(true);
            // Setting Own Marker Listener
            //Showing details of the marker
            this.map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    // markerMap.get returns null for a marker that is not in the map, and
                    // index.intValue() then throws.
                    selectMarker(markerMap.get(marker.getTitle()), marker);
                    // Returning false lets the map's default click handling still run after the
                    // dialog is shown.
                    return false;
                }
            });

        }
        // Jobs loaded before the map was ready are shown now
        if (this.imageNodes != null) {
            plotTagsOnMap();
            creatDrawerMenu();
        }

    }

    // Called if a particular marker is clicked
    void selectMarker(final Integer index, final Marker marker) {
        final ImageNode imageNode = this.imageNodes.get(index.intValue());
        //If marker has been clicked it has alert to view complain
        AlertDialog.Builder alertMarkerDialog = new AlertDialog.Builder(this);
        //Displaying yes or No option
        alertMarkerDialog
                .setTitle(imageNode.getGarbageType()+"(" + imageNode.getLocalId() + ")")
                .setPositiveButton("View Image", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //Launch report timeline report for viewing the job details in details
                        Intent intent = new Intent(OfflineSubmission.this,ReportTimeline.class);
                        // Replaces the shared bundle field with this job's details before it is
                        // attached to the intent.
                        setupBundle(imageNode);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.button_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        //Delete the complain by deleting the marker and remove it from the database
                        deleteRecord(imageNode.getLocalId());
                        imageNodes.remove(index.intValue());
                        markerMap.remove(marker.getTitle());
                        marker.remove();
                        // The later jobs moved up in the list: plot again so markers map to them
                        plotTagsOnMap();
                    }
                }).create().show();
    }

    //Deleting record from the SQL Database
    private void deleteRecord(String recId) {
        SQLStorage storage = new SQLStorage(this);
        storage.open();
        storage.deleteImageRecordWithImageId(recId);
        storage.close();

    }
    // Call back if item of a drawer is selected
    void selectItem(int position) {
        // This remove the any existing circle in the map
        if (this.smallCircle != null) {
            // Keeps at most one highlight circle on the map at a time.
            this.smallCircle.remove();
        }
        this.latLng = new LatLng(Double.parseDouble(this.imageNodes
                .get(position).getLat()), Double.parseDouble(this.imageNodes
                .get(position).getLon()));
        //Closing the drawer menu
        this.offlineDrawerLayout.closeDrawer(this.offlineListView);
        //Handles zooming on the map
        this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(this.latLng, this.map.getMaxZoomLevel()));
        //Drawing a small circle at the job location
        this.smallCircle = this.map.addCircle(new CircleOptions().center(this.latLng).radius(2.0D).fillColor(Color.GREEN).strokeColor(Color.GRAY).strokeWidth(3.0F));
    }
    //Creating a menu item
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_offline, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (this.mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // Handle your other action bar items...
        return super.onOptionsItemSelected(item);
    }

    void setupBundle(ImageNode imgnode) {
        Log.i(TAG + "00", imgnode.getImageId() + " " + imgnode.getLocalId()
                + " " + imgnode.getStatus() + " " + imgnode.getGarbageType());
        bundle = new Bundle();
        // Records this screen as the requester for the activity that receives the bundle.
        bundle.putString(getString(R.string.ACTIONPURPOSE), TAG);
        bundle.putString(getString(R.string.IMAGEID), imgnode.getImageId());
        bundle.putString(getString(R.string.IMAGEPATH), imgnode.getImagePath());
        bundle.putString(getString(R.string.LATITUDE), imgnode.getLat());
        bundle.putString(getString(R.string.LONGITUDE), imgnode.getLon());
        bundle.putString(getString(R.string.CAPTURETIME), imgnode.getTime());
        bundle.putString(getString(R.string.IMAGESTATUS), imgnode.getStatus());
        bundle.putString(getString(R.string.TAKENTIME), imgnode.getTakenTime());
        bundle.putString(getString(R.string.SITETIME), imgnode.getSiteTime());
        bundle.putString(getString(R.string.SITEIMAGE), imgnode.getSiteImage());
        bundle.putString(getString(R.string.FINALTIME), imgnode.getFinalTime());
        bundle.putString(getString(R.string.FINALIMAGE), imgnode.getFinalImage());
        bundle.putString(getString(R.string.CAPTION), imgnode.getCaption());
        bundle.putString(getString(R.string.ADDRESS), imgnode.getAddress());
        bundle.putString(getString(R.string.GARBAGETYPE), imgnode.getGarbageType());
        bundle.putString(getString(R.string.FEEDBACK), imgnode.getFeedback());

    }

    private void extractBundle() {
        // The intent must carry extras, or the calls below throw.
        Bundle bundle = getIntent().getExtras();
        mobileNumber = bundle.getString(getString(R.string.MOBILE));
        actvityRequester = bundle.getString(getString(R.string.ACTIONPURPOSE));
        // If mobileNumber is Null take the mobile number stored in shared preferences
        if (mobileNumber == null) {
            mobileNumber = prefs.getString("UserMobile", "0123456789");
        }
        // If the Bundle contains Latitude and Longitude, replace the old values of Latitude and Longitude
        // with new ones
        if (bundle.getString(getString(R.string.LATITUDE)) != null &&
                bundle.getString(getString(R.string.LONGITUDE)) != null) {
            oldlatitude = new Double(bundle.getString(getString(R.string.LATITUDE)));
            oldlongitude = new Double(bundle.getString(getString(R.string.LONGITUDE)));
            oldaccuracy = (float) Double.parseDouble(bundle.getString(getString(R.string.ACCURACY)));
        }
        //Variables to be filled from the data
        latitude = latitude==null?oldlatitude:latitude;
        longitude = longitude==null?oldlongitude:longitude;
        accuracy =  accuracy==10000?oldaccuracy:accuracy;

    }

    //Handles the action on select of the upload button
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            //Executed when uploading an image.
            case R.id.upLoadAll:
                //Upload File
                if (internet.isOnline() == true) {
                    bundle = new Bundle();
                    bundle.putString(getString(R.string.ACTIONPURPOSE), TAG);
                    bundle.putString(getString(R.string.MOBILE), mobileNumber);
                    Intent intent = new Intent(this, UploadActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    // The upload screen receives only TAG and the mobile number, and this screen
                    // closes once it starts.
                    finish();
                }
                else {
                    Toast.makeText(getApplicationContext(), R.string.toast_message_connectivity_not_there, Toast.LENGTH_SHORT).show();
                }
                Log.i(TAG + "03", Boolean.toString(internet.isOnline()));
                break;
            default:

                break;
        }

    }
}
