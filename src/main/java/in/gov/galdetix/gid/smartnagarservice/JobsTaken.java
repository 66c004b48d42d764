/*
 * Shows a cleaner's jobs on a Google map and lets them filter jobs by status, view a job's
 * timeline, or open a job for work when they stand near it. onCreate reads the extras and login
 * preferences and wires the buttons, drawer and map. It then starts dataFromURL, which fetches the
 * jobs, parses jobs and bins, stores the jobs through SQLStorage and plots them. LocationManager
 * callbacks feed updateGPSCoordinates, which keeps the best fix in latitude, longitude and
 * accuracy; onStop copies that fix into the old* fields and drops the manager. A marker tap maps
 * the marker's title to a node index through markerMap and opens a dialog; JobsActivity's result
 * updates that node and redraws the map. allTagsNodes, markerMap and map are shared by the fetch,
 * drawing and selection code, and nothing is drawn until onMapReady has set map.
 */
package in.gov.galdetix.gid.smartnagarservice;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.SQLException;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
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
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.Header;

public class JobsTaken extends ActionBarActivity implements OnMapReadyCallback, View.OnClickListener,LocationListener {


    public static String TAG = "JobsTaken";
    /**
     * Codes passed to alertFailure. Each matched code shows a toast; a code it does not match,
     * such as ERR_NOJOB, falls through to the modal "No Jobs" dialog.
     */
    static int ERR_INTERNET = 1;
    static int ERR_POSITION = 2;
    static int ERR_VEHICLENOTSELECTED = 3;
    static int ERR_VEHICLEJOBSFOUND = 4;
    static int ERR_NOJOBS_FOUND = 5;
    static int ERR_SERVER_GEN = 8;
    static int ERR_SERVER_404 = 9;
    static int ERR_SERVER_500 = 10;

    static int ERR_NOJOB = 11;
    static int ERR_NOTANEARJOB = 12;
    static int ERR_NOTAUTHORISED = 13;

    /**
     * Has the same value, 1999, as REQUEST_JOB_ACTIVITY, so a result carrying this code takes the
     * same onActivityResult branch.
     */
    static final int ACTIVITY_RESULT_JOBTAKEN = 1999;

    /**
     * Used as the request code when the chosen job's status is not "1". onActivityResult handles
     * it as it handles REQUEST_JOB_ACTIVITY.
     */
    static final int ACTIVITY_RESULT_JOBFINISHED = 2000;

    /**
     * extactBundle reads LATITUDE, LONGITUDE and ACCURACY from the intent extras as strings; these
     * give the starting fix handed in by the caller.
     */
    static final String IMAGEID = "KeyImageId";
    static final String LATITUDE = "KeyLatitude";
    static final String LONGITUDE = "KeyLongitude";
    static final String ACCURACY = "KeyAccuracy";
    static final String STATUS_CODE = "KeyStatusCode";

    /**
     * onActivityResult handles this code and ACTIVITY_RESULT_JOBFINISHED. It updates the job only
     * on RESULT_OK, and redraws the map on every result.
     */
    static final int REQUEST_JOB_ACTIVITY = 1999;
    NetworkStatus internet;
    ProgressDialog prgDialog;
    DrawerLayout recentDrawerLayout;
    ListView recentListView;
    GoogleMap map;
    MapFragment mapFragment;
    /**
     * Rebuilt by setupJobBundle or setupReportBundle just before each launch of another screen, so
     * it only holds the last job picked.
     */
    Bundle bundle = new Bundle();
    private SharedPreferences prefs;

    /**
     * Set by dataFromURL.doInBackground and read in onPostExecute, which runs after it; the parser
     * keeps the fetched response between the two calls.
     */
    JSONParser jsonParser;
    ActionBarDrawerToggle mDrawerToggle;
    LinearLayout linearLayout;
    /**
     * Bin locations from the same fetch, drawn after the job markers on every plotTagsOnMap call.
     */
    ArrayList<BinNode> binTagsNode;
    /**
     * Jobs from the server. markerMap values and the index arguments of selectMarker, takeThisJob
     * and the bundle builders are positions in this list. Removing an element shifts the later
     * positions, and they stay shifted until the next redraw rebuilds markerMap.
     */
    ArrayList<ImageNode> allTagsNodes;
    /**
     * Maps each job marker's title to its position in the list plotted last. It is null until
     * getTags runs, and getTags treats null as "no fetch started yet".
     */
    HashMap<String, Integer> markerMap;
    MarkerOptions workInProgress;
    private String mobileNumber;
    /**
     * Set by the colour buttons. "4" plots every node, any other value only nodes of that status.
     */
    String markerType = "4";
    /**
     * Best fix kept so far, in degrees. These stay null until a bundle fix or a location update
     * supplies one.
     */
    Double latitude, longitude;
    /**
     * Fix handed in by the caller, or the one copied in onStop.
     */
    Double oldlatitude, oldlongitude;

    private Circle oldcircle;


    /**
     * Metres. 10000 is the "no fix yet" value that onCreate and extactBundle test for.
     */
    float accuracy, oldaccuracy;
    boolean isGPSEnabled;
    private boolean islocationFixed = false;
    /**
     * Time of the last accepted fix, taken from Location.getTime in milliseconds. It starts at 0,
     * so the first fix with a positive time is far enough past it to be accepted.
     */
    private long oldTiime;
    /**
     * selectMarker needs accuracy below this value before it opens a job, and isJobsWithRange
     * accepts a job lying within this value plus accuracy.
     */
    float distance;//Acceptable distance in meter should be from 50m of the job target location

    /**
     * Ten seconds in milliseconds, the minimum interval handed to requestLocationUpdates.
     */
    private static final long MIN_TIME_BW_UPDATES = 1000 * 10;
    // The minimum distance to change updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

    private LocationManager locationManager;
    TextView tvlocationStatus;
    Location mCurrentLocation;
    private String url;
    Intent intent;
    private String uploadType;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_jobstaken);
        // Starting at the 10000 sentinel lets extactBundle and the URL builder below take
        // oldaccuracy in place of accuracy.
        accuracy = 10000;
        oldaccuracy = 10000;
        distance = 50;
        prgDialog = new ProgressDialog(this);
        internet = NetworkStatus.getInstance(this.getBaseContext());
        prefs = getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);

        // extactBundle must run first, since the query string below uses the mobile number and fix
        // it reads. initialiseView must also run before the fetch, because onPostExecute uses the
        // list view and drawer it sets up.
        extactBundle();
        initialiseView();
        // The server base comes from the city URL saved in the login preferences, with the
        // server_url resource as the default.
        String userCityURL = prefs.getString("userCityURL", getResources().getString(R.string.server_url));
        url = userCityURL + getResources().getString(R.string.cleaner_jobs_service);


        if (internet.isOnline()) {
            // A coordinate that is still null falls back to the bundle value, and an accuracy
            // still at 10000 falls back to oldaccuracy.
            String lurl = url + "&mobile=" + mobileNumber +
                    "&lat=" + ((latitude == null) ? oldlatitude : latitude) +
                    "&lon=" + ((longitude == null) ? oldlongitude : longitude) +
                    "&accuracy=" + ((accuracy == 10000) ? oldaccuracy : accuracy);
            Log.i(TAG, "01-onCreate#url" + lurl);
            // Jobs are fetched only when the caller marked the purpose as HomeActivity.TAG; for
            // any other purpose only a log line is written.
            if (getIntent().getStringExtra(getString(R.string.ACTIONPURPOSE)).equals(HomeActivity.TAG)) {
                getTags(lurl);
            }
            else{
                Log.i(TAG, "TODO:Offline");
            }
        } else {
            alertFailure(ERR_INTERNET,"");
            Log.i(TAG, "TODO:Offline");
        }
        // Location updates start after the fetch is queued, so a fix and the job list can arrive
        // in either order.
        setLocationManager();
    }

    /**
     * Reads the mobile number, purpose and optional starting fix from the intent, then seeds the
     * current fix from it.
     */
    private void extactBundle(){
        Bundle bundle = getIntent().getExtras();

        mobileNumber =bundle.getString(getString(R.string.MOBILE));
        uploadType= bundle.getString(getString(R.string.ACTIONPURPOSE));
        if (mobileNumber == null) {
            // With no mobile number in the extras, the number saved under "UserMobile" is used.
            mobileNumber = prefs.getString("UserMobile", "0123456789");
        }
        // The bundle fix is taken only when all three strings are present. The Double parsing
        // throws NumberFormatException on text that is not a number.
        if (bundle.getString(LATITUDE)!= null && bundle.getString(LONGITUDE)!= null && bundle.getString(ACCURACY)!=null) {
            oldlatitude = new Double(bundle.getString(LATITUDE));
            oldlongitude = new Double(bundle.getString(LONGITUDE));
            oldaccuracy = (float) Double.parseDouble(bundle.getString(ACCURACY));
        }
        // At this point latitude and longitude are still null and accuracy is 10000, so the
        // current fix becomes the bundle fix. With no bundle fix, accuracy stays at 10000.
        latitude = (latitude == null) ? oldlatitude : latitude;
        longitude = (longitude == null) ? oldlongitude : longitude;
        accuracy = (accuracy == 10000) ? oldaccuracy : accuracy;

    }
    @Override
    public void onClick(View v) {
        try {

            switch (v.getId()) {
                // Each colour button redraws the jobs of its status ("4": all) with the map cleared
                // and tints the layout behind the map.
                case R.id.allTag:
                    markerType = "4";
                    plotTagsOnMap(allTagsNodes,true);
                    linearLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                    break;
                case R.id.orangeTag:
                    markerType = "1";
                    plotTagsOnMap(allTagsNodes,true);
                    linearLayout.setBackgroundColor(Color.parseColor("#ffff9d08"));
                    break;
                case R.id.yellowTag:
                    markerType = "2";
                    plotTagsOnMap(allTagsNodes,true);
                    linearLayout.setBackgroundColor(Color.parseColor("#fffffc02"));
                    break;
                case R.id.greenTag:
                    markerType="3";
                    plotTagsOnMap(allTagsNodes, true);
                    linearLayout.setBackgroundColor(Color.parseColor("#ff10d30b"));
                    break;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wires the four filter buttons, the drawer and the status text. getMapAsync returns at once,
     * and onMapReady sets map later, so map is null until then.
     */
    void initialiseView(){
        Button tagButton = (Button) findViewById(R.id.allTag);
        tagButton.setOnClickListener(this);
        Button tagButton1 = (Button) findViewById(R.id.orangeTag);
        tagButton1.setOnClickListener(this);
        Button tagButton2 = (Button) findViewById(R.id.yellowTag);
        tagButton2.setOnClickListener(this);
        Button tagButton3 = (Button) findViewById(R.id.greenTag);
        tagButton3.setOnClickListener(this);

        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.recentMap);
        mapFragment.getMapAsync(this);

        SQLStorage sqlStorage = new SQLStorage(this);
        sqlStorage.open();
        sqlStorage.close();
        recentDrawerLayout = (DrawerLayout) findViewById(R.id.recent_drawer_layout);
        recentListView = (ListView) findViewById(R.id.recent_left_drawer);
        // The anonymous toggle changes the action bar title as the drawer closes or opens.
        mDrawerToggle = new ActionBarDrawerToggle(this, /* Host Activity */recentDrawerLayout, /* DrawerLayout object */
                R.string.drawer_open, /* description for accessibility */
                R.string.drawer_close /* description for accessibility */ ) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                getSupportActionBar().setTitle(R.string.jobs_taken_drawer_closed);
            }
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                getSupportActionBar().setTitle(R.string.jobs_taken_drawer_open);
            }
        };
        /* Set the drawer toggle as the DrawerListener */
        mDrawerToggle.setDrawerIndicatorEnabled(true);

        recentDrawerLayout.setDrawerListener(mDrawerToggle);
        tvlocationStatus = (TextView) findViewById(R.id.jobslocationStatus);
        // This placeholder stays until updateGPSCoordinates receives a fix that reports accuracy.
        tvlocationStatus.setText("Locating");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        linearLayout = (LinearLayout) findViewById(R.id.selfLayout);
    }
    /**
     * Starts the fetch once. The first call creates markerMap, runs dataFromURL and returns true;
     * any later call finds markerMap set and returns false without fetching.
     */
    boolean getTags(String url) {
        boolean force_fetch = false;
        if ((markerMap == null)) {
            markerMap = new HashMap<String, Integer>();
            dataFromURL TagUrl = new dataFromURL(url);
            TagUrl.execute();
            force_fetch = true;
        }
        return force_fetch;
    }

    /**
     * Registers this activity for location updates from GPS, or from the network provider when GPS
     * is off, and seeds mCurrentLocation with that provider's last known fix.
     */
    public void setLocationManager() {
        String provider_info="";
        try {
              // A provider is picked only while isGPSEnabled is false. After onCreate has found
              // GPS on, the call from onStart leaves provider_info empty and registers nothing
              // more; onStop clears the flag so the next start picks a provider again.
              if(!isGPSEnabled) {
                locationManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);
                // Getting GPS status
                isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                // Getting network status
                boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                if (isGPSEnabled) {
                    Log.d(TAG, "Application uses GPS Service");
                    provider_info = LocationManager.GPS_PROVIDER;
                } else if (isNetworkEnabled) {
                    Log.d(TAG, "Application use Network State to get GPS coordinates");
                    provider_info = LocationManager.NETWORK_PROVIDER;
                }
            }
                // If neither provider is enabled, no updates are requested and mCurrentLocation
                // keeps its earlier value.
                if (!provider_info.isEmpty()) {
                    // Either location permission is enough here.
                    if(ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    {
                        locationManager.requestLocationUpdates(provider_info, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                        if (locationManager != null) {
                            mCurrentLocation = locationManager.getLastKnownLocation(provider_info);
                        }
                    }
                }
            }catch (Exception ex) {
            // A failure here, such as a SecurityException from the location calls, is only logged,
            // and the activity carries on without updates.
            Log.e(TAG, "Cannot connect to LocationManager", ex);
        }
    }

    /**
     * Accepts mCurrentLocation as the kept fix if it is more accurate than the one kept, or if it
     * is more than 30 s newer. For example, with 20 m kept, a 35 m fix 40 s later is taken, but a
     * 35 m fix 10 s later is not. From the 10000 sentinel, any first fix is taken.
     */
    public void updateGPSCoordinates(){
        if (mCurrentLocation != null && mCurrentLocation.hasAccuracy()) {
            islocationFixed = true;
            float newAccurary = mCurrentLocation.getAccuracy();
            long currentTiime = mCurrentLocation.getTime();
            Log.i(TAG + "0011", newAccurary + " " + accuracy);
            if ((accuracy > newAccurary)
                    || ((currentTiime > 0) && ((currentTiime - oldTiime)) > 30000))
            {
                latitude = mCurrentLocation.getLatitude();
                longitude = mCurrentLocation.getLongitude();
                accuracy = newAccurary;
                oldTiime = currentTiime;
            }
            // Shows the kept value before each slash and the newest reading after it.
            tvlocationStatus.setText("Accuracy :" + String.format("%.5f",accuracy)
                    + "/" + String.format("%.5f", newAccurary) + ") " +
                    "(Lat :" + String.format("%.5f", latitude) + "/" + String.format("%.5f", (mCurrentLocation.getLatitude())) +
                    " Lon :" + String.format("%.5f", longitude) + "/" + String.format("%.5f", (mCurrentLocation.getLongitude())));
        }

    }
    @Override
    protected void onResume(){
        super.onResume();
        // Only the GPS provider is checked. The dialog cannot be cancelled, and its button opens
        // the system location settings.
        if (locationManager != null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_action_locate)
                    .setTitle("Enable GPS")
                    .setMessage("Please Enable GPS").setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            // On pressing Settings button
                            Intent intent = new Intent(
                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                        }
                    }).setCancelable(false).create().show();
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        Log.i(TAG+"0111","onStart");
        // Both branches re-run setLocationManager. The manager is still set only on the first
        // start after onCreate, and then the current fix is reset to the old* values. After onStop
        // the manager is null, so the first branch keeps the fix as it stood.
        if(locationManager == null){
            setLocationManager();
        }
        else {
            setLocationManager();
            accuracy = oldaccuracy;
            latitude = oldlatitude;
            longitude = oldlongitude;
        }

        // Applies the last known location that setLocationManager just read.
        updateGPSCoordinates();
    }


    @Override
    protected void onStop(){
        super.onStop();
        Log.i(TAG + "0121", "onStop");
        if (locationManager != null) {
            // Removing the listener stops callbacks while the activity is hidden. Clearing the
            // manager and isGPSEnabled makes the next onStart register again.
            locationManager.removeUpdates(this);

            locationManager = null;
            mCurrentLocation = null;
            isGPSEnabled = false;
            islocationFixed = false;
            // Saves the kept fix so it can serve as a fallback.
            oldaccuracy = accuracy;
            oldlatitude = latitude;
            oldlongitude = longitude;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "Firing onLocationChanged..............................................");
        // Every callback, the first one after a reset included, runs updateGPSCoordinates.
        islocationFixed = true;
        mCurrentLocation = location;
        updateGPSCoordinates();
        LatLng pickedPoint = new LatLng(location.getLatitude(), location.getLongitude());
        // Until the map is ready, only the coordinates are kept; the circle comes with a later fix.
        if (map == null) {
            return;
        }
        // The camera is centred on the user only when a fetch returned an empty job list.
        if((allTagsNodes!= null) && allTagsNodes.size() == 0){
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()), 16));

        }
        if (oldcircle != null) {
            oldcircle.remove();
        }
        // The circle is centred on this reading, but its radius is the kept accuracy in metres,
        // which can come from an earlier fix.
        oldcircle = map.addCircle(new CircleOptions().center(pickedPoint).radius(accuracy).fillColor(0x251384A1).strokeColor(0x251384A5).strokeWidth(3));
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


    /**
     * Centres on the first job at zoom 16, once the map is ready, and fills the drawer list. With
     * no jobs it only reports ERR_NOJOBS_FOUND.
     */
    void setupMapAndDrawer(){

        if ((allTagsNodes != null) && (allTagsNodes.size() > 0)) {
            if (map != null) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                        Double.parseDouble(allTagsNodes.get(0).getLat()),
                        Double.parseDouble(allTagsNodes.get(0).getLon())),
                        16));
            }
            // This adapter uses the plain list row layout; plotTagsOnMap, which onPostExecute
            // calls next, replaces it with list_row_recent_design once the map is ready.
            recentListView.setAdapter(new JobsMenuAdapter(getBaseContext(),
                    android.R.layout.simple_list_item_1, allTagsNodes));
            recentListView.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectItem(position);
                }
            });
        } else {
            alertFailure(ERR_NOJOBS_FOUND,"");
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Draws the job markers that pass the markerType filter and records each marker's title and
     * index in markerMap. It also refills the drawer from allTagsNodes, moves to the user's fix
     * and adds the bins. It does nothing while map is null.
     */
    void plotTagsOnMap(ArrayList<ImageNode> allNodes,boolean clearMap){
        if (map != null) {

            if (clearMap) {
                // Clearing also resets markerMap, so the indices it holds always match the list
                // drawn last.
                map.clear();
                markerMap = new HashMap<String, Integer>();
            }
            if ((allNodes == null) || (allNodes.size() == 0)) {
                Toast.makeText(this, "No Tags Found!", Toast.LENGTH_SHORT).show();
            } else {
                recentListView.setAdapter(new JobsMenuAdapter(getBaseContext(),
                        R.layout.list_row_recent_design, allTagsNodes));
                recentListView.setOnItemClickListener(new ListView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        selectItem(position);
                    }
                });
                for (int j = 0; j < allNodes.size(); j++) {
                    ImageNode temp = allNodes.get(j);
                    if (!(markerType.equals("4") || temp.getStatus().equals(markerType))) {
                        continue;
                    }
                    // Status 0 to 3 picks red, orange, yellow or green. Any other number keeps the
                    // default icon and an empty status text, and non-numeric text throws
                    // NumberFormatException.
                    int colorOfMarker = Integer.parseInt(temp.getStatus());
                    MarkerOptions markerOptions = new MarkerOptions();

                    LatLng latLng = new LatLng(Double.parseDouble(temp.getLat()), Double.parseDouble(temp.getLon()));
                    String title = getString(R.string.marker_title_complain_no) + temp.getImageId() + ")";
                    String status = "";
                    if (colorOfMarker == 0) {
                        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                        status = temp.getGarbageType() + getString(R.string.marker_title_status_reported);
                    } else if (colorOfMarker == 1) {
                        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE));
                        status = temp.getGarbageType() + getString(R.string.marker_title_status_acknowledged);
                    } else if (colorOfMarker == 2) {
                        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW));
                        status = temp.getGarbageType()+getString(R.string.marker_title_status_work_started);
                    } else if (colorOfMarker == 3) {
                        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
                        status = temp.getGarbageType() + getString(R.string.marker_title_status_closed);
                    }

                    markerOptions.title(title)
                            .position(latLng)
                            .snippet(getString(R.string.marker_message_type)+ status + ") ");

                    map.addMarker(markerOptions);

                    // Titles hold the image id, so two nodes with the same id share a title and
                    // the later index wins.
                    if ((markerMap.get(title) == null) || (markerMap.get(title) != j)) {
                        markerMap.put(title, j);
                    }

                }
                // When a fix is known, this camera move comes after setupMapAndDrawer's move to
                // the first job, so the view ends up on the user.
                if (allTagsNodes.size() != 0 && latitude != null && longitude != null) {
                    map.moveCamera(CameraUpdateFactory
                            .newLatLngZoom(new LatLng(latitude, longitude), 16));
                }
                // Bin markers get no markerMap entry, so tapping one selects no job.
                if (binTagsNode != null) {
                    displaybins(binTagsNode);
                }
            }
        }
    }

    /**
     * Adds one marker per bin. Type "1" is labelled DP with the dustbindp icon, type "2" is
     * labelled CP with the dustbincp icon, and any other type is labelled CP with the default
     * icon.
     */
    private void displaybins(ArrayList<BinNode> binTagsNode) {
        BitmapFactory.Options optionsicon = new BitmapFactory.Options();
        // Decodes the icon bitmaps at one tenth of their width and height.
        optionsicon.inSampleSize = 10;

        for (int j = 0; j < binTagsNode.size(); j++) {
            BinNode temp = binTagsNode.get(j);
            int binTypeOfMarker = Integer.parseInt(temp.getType());
            MarkerOptions markerOptions = new MarkerOptions();
            String type;
            if (temp.getType().equals("1"))
                type = "DP";
            else
                type = "CP";
            LatLng latLng = new LatLng(Double.parseDouble(temp.getLat()), Double.parseDouble(temp.getLon()));
            markerOptions.title("(" + temp.getArea() + ")")
                    .position(latLng)
                    .snippet("At (" + temp.getLat() + "," + temp.getLon() + ") " + type);
            Log.i(TAG + "07", latLng.toString());
            if (binTypeOfMarker == 1)
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.dustbindp, optionsicon)));
            else if (binTypeOfMarker == 2)
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.dustbincp, optionsicon)));

            map.addMarker(markerOptions);

        }
    }

    @Override
    public void onMapReady( GoogleMap googleMap) {
        map = googleMap;
        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setAllGesturesEnabled(true);
        uiSettings.setZoomControlsEnabled(true);
        uiSettings.setCompassEnabled(true);
        uiSettings.setMyLocationButtonEnabled(true);
        uiSettings.setMapToolbarEnabled(true);
        // The my-location layer is turned on only when both location permissions are granted.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
        }


        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                try {
                    // Nothing is selected until a plot has filled markerMap. Exceptions from the
                    // lookup, such as a tap on a bin marker, are swallowed.
                    if (markerMap.size() != 0) {
                        selectMarkerWithAccuracy(marker);
                    }
                } catch (Exception e) {

                }
                // Returning false keeps the map's default tap handling, which shows the info
                // window and centres the marker.
                return false;
            }
        });
        // Jobs fetched before the map was ready are plotted now.
        if (allTagsNodes != null) {
            plotTagsOnMap(allTagsNodes, true);
        }
    }

    /**
     * Turns the tapped marker's title into its node index through markerMap and hands both to
     * selectMarker.
     */
    boolean selectMarkerWithAccuracy(Marker marker) {

        selectMarker(markerMap.get(marker.getTitle()),marker);
        return true;


    }

    /**
     * Posts a status change for the node at index, with type "1", its id and status, the mobile
     * number, a yyyyMMddHHmmss timestamp and the current fix, distance and accuracy, while a modal
     * spinner shows.
     */
    void takeThisJob(final int index, final Marker marker) {

        updateGPSCoordinates();
        final ImageNode temp = allTagsNodes.get(index);
        RequestParams params;
        params = new RequestParams();
        params.put("type","1");
        params.put("id", temp.getImageId());
        params.put("status_code", temp.getStatus());
        params.put("mobile", mobileNumber);
        String takenTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        params.put("time", takenTime);
        params.put("lat", latitude);
        params.put("lon", longitude);
        params.put("distance", distance);
        params.put("accuracy", accuracy);

        // This local dialog shadows the field, so the fetch spinner is left alone.
        final ProgressDialog prgDialog = new ProgressDialog(this);
        // Set Cancelable as False
        prgDialog.setCancelable(false);
        prgDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        prgDialog.setMessage("Sending Updates...");
        prgDialog.show();

        String userCityURL = prefs.getString("userCityURL", getResources().getString(R.string.server_url));
        String statusurl = userCityURL +
                getResources().getString(R.string.status_change_service);
        Log.i(TAG, statusurl);
        Log.i(TAG, "id " + temp.getImageId() + " status_code" + temp.getStatus() + " mobile" + mobileNumber + " time" + takenTime + " lat" + latitude + " lon" + longitude + " distance" + distance + " accuracy" + accuracy);

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(statusurl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                prgDialog.dismiss();
                if (statusCode == 200) {
                    // Removing the node shifts the indices of later nodes, while markerMap keeps
                    // the old ones until the next redraw.
                    marker.remove();
                    allTagsNodes.remove(index);
                    Toast.makeText(JobsTaken.this, "Job Added!", Toast.LENGTH_LONG).show();
                } else {
                    alertFailure(ERR_SERVER_GEN, Integer.toString(statusCode));
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // Hide Progress Dialog
                prgDialog.dismiss();
                if (statusCode == 404) {
                    alertFailure(ERR_SERVER_404, "");
                } else if (statusCode == 500) {
                    alertFailure(ERR_SERVER_500, "");
                } else {
                    alertFailure(ERR_SERVER_GEN, Integer.toString(statusCode));
                }
                // After the toast, a dialog offers to post the same index and marker again.
                AlertDialog.Builder dialog = new AlertDialog.Builder(JobsTaken.this);
                dialog.setTitle("Job Selection Failed!")
                        .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                takeThisJob(index, marker);
                            }
                        })
                        .create();
                dialog.show();
            }
        });


    }

    /**
     * Scans the list linearly for the node whose imageId equals the given id. When none matches,
     * the loop ends with i equal to the size and -1 is returned.
     */
    int getImageIndexFromImageId(String imageId) {
        int i = -1;
        for (i = 0; i < allTagsNodes.size(); i++) {
            ImageNode timg = allTagsNodes.get(i);
            if (timg.imageId.equals(imageId)) {
                break;
            }

        }
        return (i >= allTagsNodes.size()) ? -1 : i;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG + "99999", "requestCode " + requestCode + "  resultCode" + resultCode);
        Bundle res;
        switch (requestCode) {
            case REQUEST_JOB_ACTIVITY:
            case ACTIVITY_RESULT_JOBFINISHED:
                Log.i(TAG + "9999", "requestresultCode -1  resultCode" + resultCode);
                if (resultCode == RESULT_OK) {
                    res = data.getExtras();
                    String resultImageId = res.getString(getString(R.string.IMAGEID));
                    String resultStatus = res.getString(getString(R.string.IMAGESTATUS));
                    String resultImage = res.getString(getString(R.string.SITEIMAGE));
                    String resultTime = res.getString(getString(R.string.SITETIME));
                    // An index of -1 leaves every node unchanged.
                    int index = getImageIndexFromImageId(resultImageId);

                    // Status "1" gives orange and stores only the status. "2" stores the image and
                    // time as the site pair and gives yellow; "3" stores them as the final pair
                    // and gives green.
                    float markerHue = BitmapDescriptorFactory.HUE_RED;
                    workInProgress.icon(BitmapDescriptorFactory.defaultMarker(markerHue));
                    Log.i(TAG+"9999",resultImageId+" "+resultStatus);
                    if (index >= 0) {
                        ImageNode temp = allTagsNodes.get(index);
                        temp.setStatus(resultStatus);
                        if (resultStatus.equals("1")) {
                            markerHue = BitmapDescriptorFactory.HUE_ORANGE;
                        }
                        if (resultStatus.equals("2")) {
                            temp.setSiteImage(resultImage);
                            temp.setSiteTime(resultTime);
                            markerHue = BitmapDescriptorFactory.HUE_YELLOW;
                        } else if (resultStatus.equals("3")) {
                            temp.setFinalImage(resultImage);
                            temp.setFinalTime(resultTime);
                            markerHue = BitmapDescriptorFactory.HUE_GREEN;
                        }
                        workInProgress.icon(BitmapDescriptorFactory.defaultMarker(markerHue));

                    }
                }
                // On every result the redraw clears the map and draws markers from the nodes as
                // they stand, so the work-in-progress marker is replaced.
                plotTagsOnMap(allTagsNodes, true);
                break;
        }
    }

    /**
     * Opens a dialog for the node at index whose choices depend on its status. Status "1" offers
     * view or upload of a garbage image, "2" view or upload of a final image, and any other status
     * view only.
     */
    void selectMarker(final int index, final Marker marker) {

        final ImageNode temp = allTagsNodes.get(index);
        final String statuscode = temp.getStatus();
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // workInProgress is built fresh on each choice, so onActivityResult always
                // recolours the last job picked.
                workInProgress = new MarkerOptions();
                LatLng llatLng = new LatLng(Double.parseDouble(temp.getLat()), Double.parseDouble(temp.getLon()));
                workInProgress.title(temp.getGarbageType() + "(" + temp.getImageId() + ")")
                        .position(llatLng)
                        .snippet("At (" + temp.getLat() + "," + temp.getLon() + ") " + temp.getStatus());
                workInProgress.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET));
                Log.i(TAG + "990", "statuscode" + statuscode + " " + temp.getImageId());
                switch (which) {
                    case 0:
                        setupReportBundle(index);
                        startActivity(new Intent(JobsTaken.this, ReportTimeline.class).putExtras(bundle));
                        break;

                    case 1:
                        // A fix is needed and must be more accurate than distance; for example,
                        // with distance 50, an accuracy of 30 m passes and 60 m fails with
                        // ERR_POSITION.
                        if ((latitude != null) && (longitude != null)
                                && accuracy < distance) {
                            int nodeIndex = isJobsWithRange(index);
                            if (nodeIndex >= 0) {
                                Log.i(TAG + "distance", " " + Double.toString(distance) + " " + accuracy + " " + index);
                                setupJobBundle(index);

                                Intent reportingIntent = new Intent(JobsTaken.this, JobsActivity.class);
                                reportingIntent.putExtras(bundle);
                                startActivityForResult(reportingIntent, (statuscode.equals("1")) ? REQUEST_JOB_ACTIVITY : ACTIVITY_RESULT_JOBFINISHED);

                                // While JobsActivity runs, the job's marker is swapped for the
                                // violet workInProgress marker; the redraw in onActivityResult
                                // restores normal markers.
                                marker.remove();
                                map.addMarker(workInProgress);
                            } else {
                                alertFailure(ERR_NOTANEARJOB, (" " + distance + " (m)"));
                            }
                        } else {
                            alertFailure(ERR_POSITION, "");
                        }
                        break;

                    default:
                        break;
                }
            }
        };
        if (statuscode.equals("1")) {
            Log.i(TAG + "999", "statuscode" + statuscode);
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(temp.getGarbageType() + "(" + temp.getImageId() + ")")
                    .setCancelable(true)
                    .setItems(new String[]{"Download & View Image", "Upload Garbage Image"}, dialogClickListener)
                    .create()
                    .show();

        } else {
            if (statuscode.equals("2")) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle(temp.getGarbageType() + "(" + temp.getImageId() + ")")
                        .setCancelable(true)
                        .setItems(new String[]{"Download & View Image", "Upload Final Image"}, dialogClickListener)
                        .create()
                        .show();
            } else {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle(temp.getGarbageType() + "(" + temp.getImageId() + ")").setCancelable(true)
                        .setItems(new String[]{"Download & View Image"}, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    setupReportBundle(index);
                                    startActivity(new Intent(JobsTaken.this, ReportTimeline.class).putExtras(bundle));
                                }

                            }
                        })
                        .create().show();
            }


        }
    }

    /**
     * Checks every job and returns the highest index lying less than distance metres from the kept
     * fix with status below 3, or -1. It needs latitude and longitude to be set.
     */
    int isAnyJobsWithRange() {
        int nodeindex = -1;
        if (allTagsNodes != null && allTagsNodes.size() != 0) {
            for (int i = 0; i < allTagsNodes.size(); i++) {
                ImageNode temp = allTagsNodes.get(i);
                float results[] = new float[2];
                Location.distanceBetween(latitude, longitude
                        , (float) Double.parseDouble(temp.getLat())
                        , (float) Double.parseDouble(temp.getLon())
                        , results);
                Log.i(TAG + "distance", Double.toString(results[0]));
                int status = Integer.parseInt(temp.getStatus());
                if (distance > results[0] && status < 3) {
                    nodeindex = i;
                }
            }
        }

        return nodeindex;
    }

    /**
     * Checks one job: it passes when its distance from the kept fix is under distance plus
     * accuracy and its status is below 3. With distance 50 and accuracy 30, a job 70 m away passes
     * (80 > 70) and one 85 m away fails. It returns index, or -1.
     */
    int isJobsWithRange(int index) {
        int nodeindex = -1;
        if (allTagsNodes != null && allTagsNodes.size() != 0) {
            ImageNode temp = allTagsNodes.get(index);
            float results[] = new float[2];
            Location.distanceBetween(latitude, longitude
                    , (float) Double.parseDouble(temp.getLat())
                    , (float) Double.parseDouble(temp.getLon())
                    , results);
            Log.i(TAG + "distance10", Double.toString(results[0])+" "+Double.toString(distance)+" "+accuracy+" "+index);
            int status = Integer.parseInt(temp.getStatus());
            if (distance + accuracy > results[0] && status < 3) {
                nodeindex = index;
                Log.i(TAG + "distance11", Double.toString(results[0])+" "+Double.toString(distance)+" "+accuracy+" "+index);
            }
        }

        return nodeindex;
    }
    /**
     * Called from the drawer list. It closes the drawer, zooms to the job at level 18 and marks it
     * with a 20 m circle. This reuses oldcircle, so the next location update swaps it back for the
     * accuracy circle.
     */
    void selectItem(int position) {
        LatLng latLng = new LatLng(Double.parseDouble(allTagsNodes.get(position).getLat()),
                Double.parseDouble(allTagsNodes.get(position).getLon()));
        recentDrawerLayout.closeDrawer(recentListView);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18));
        if (oldcircle != null) {
            oldcircle.remove();
        }
        oldcircle = map.addCircle(new CircleOptions().center(latLng).radius(20).fillColor(0x251384A1).strokeColor(0x251384A5).strokeWidth(3));
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_jobs_taken, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home/up action should open or close the drawer.
        // ActionBarDrawerToggle will take care of this.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Builds the extras for JobsActivity. A new Bundle per call keeps keys from an earlier job
     * out. Coordinates are added only when a fix is known, and accuracy is written as a decimal
     * string, such as "12.5".
     */
    void setupJobBundle(int index) {

        bundle = new Bundle();
        ImageNode temp = allTagsNodes.get(index);
        bundle.putString(getString(R.string.IMAGEID), temp.getImageId());
        bundle.putString(getString(R.string.ACTIONPURPOSE),TAG);
        bundle.putString(getString(R.string.MOBILE), mobileNumber);
        bundle.putString(getString(R.string.IMAGESTATUS), temp.getStatus());

        if ((latitude != null) && (longitude != null)) {
            bundle.putString(getString(R.string.LATITUDE), latitude.toString());
            bundle.putString(getString(R.string.LONGITUDE), longitude.toString());
        }
        bundle.putString(getString(R.string.ACCURACY), Double.toString(accuracy));
    }

    /**
     * Builds the extras for ReportTimeline from the node's stored fields, including the site and
     * final image and time pairs set by onActivityResult.
     */
    void setupReportBundle(int index) {

        bundle = new Bundle();
        ImageNode temp = allTagsNodes.get(index);
        bundle.putString(getString(R.string.ACTIONPURPOSE), TAG);
        bundle.putString(getString(R.string.IMAGEID), temp.getImageId());
        bundle.putString(getString(R.string.IMAGEPATH), temp.getImagePath());
        bundle.putString(getString(R.string.LATITUDE), temp.getLat());
        bundle.putString(getString(R.string.LONGITUDE), temp.getLon());
        bundle.putString(getString(R.string.IMAGETIME), temp.getTime());
        bundle.putString(getString(R.string.IMAGESTATUS), temp.getStatus());
        bundle.putString(getString(R.string.TAKENTIME),temp.getTakenTime());
        bundle.putString(getString(R.string.SITETIME), temp.getSiteTime());
        bundle.putString(getString(R.string.SITEIMAGE),temp.getSiteImage());
        bundle.putString(getString(R.string.FINALTIME),temp.getFinalTime());
        bundle.putString(getString(R.string.FINALIMAGE),temp.getFinalImage());
        bundle.putString(getString(R.string.CAPTION),temp.getCaption());
        bundle.putString(getString(R.string.ADDRESS),temp.getAddress());
        bundle.putString(getString(R.string.GARBAGETYPE),temp.getGarbageType());
        bundle.putString(getString(R.string.FEEDBACK),temp.getFeedback());

    }

    /**
     * Turns an error code into user feedback. ERR_NOTANEARJOB and ERR_NOJOBS_FOUND show the same
     * text resource with msg appended.
     */
    void alertFailure(int status, String msg) {
        if (status == ERR_INTERNET) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_err_no_network_connection), Toast.LENGTH_SHORT).show();
        } else if (status == ERR_VEHICLENOTSELECTED) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_err_no_vehicle_selected), Toast.LENGTH_SHORT).show();
        } else if (status == ERR_POSITION) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_err_unable_to_get_acuurate_position), Toast.LENGTH_SHORT).show();
        } else if (status == ERR_VEHICLEJOBSFOUND) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_err_unable_to_get_vehicle_details), Toast.LENGTH_SHORT).show();
        } else if (status == ERR_SERVER_404) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_err_server_404), Toast.LENGTH_LONG).show();
        } else if (status == ERR_SERVER_500) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_err_server_500), Toast.LENGTH_LONG).show();
        } else if (status == ERR_SERVER_GEN) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_err_server_common)+msg, Toast.LENGTH_LONG).show();
        } else if (status == ERR_NOTANEARJOB) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_err_no_jobs_in_the_range)+msg, Toast.LENGTH_LONG).show();
        }
        else if (status == ERR_NOJOBS_FOUND) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_err_no_jobs_in_the_range)+msg, Toast.LENGTH_LONG).show();
        }
        else if (status == ERR_NOTAUTHORISED) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_err_not_autherised)+msg, Toast.LENGTH_LONG).show();
            // The login flag is written back only when it is currently true.
            SharedPreferences.Editor editor = prefs.edit();
            if (prefs.getBoolean("LoginKey", false)) {
                editor.putBoolean("LoginKey", false);
                editor.apply();
            }
        }
        else{
            // This dialog cannot be cancelled, and its button only closes it.
            AlertDialog dialog = new AlertDialog.Builder(this)

                    .setTitle("Error!")
                    .setMessage("No Jobs")
                    .setCancelable(false)
                    .setPositiveButton("Go Back.",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                }
                            }).create();
            dialog.show();

        }
    }

    /**
     * Fetches the job list for the given URL on a background thread; onPreExecute and
     * onPostExecute run on the UI thread around it.
     */
    class dataFromURL extends AsyncTask<Void, Void, Integer> {

        String jsonDataReturn = "";
        final String rurl;
        dataFromURL(String url) {
            Log.i(TAG, "02-dataFromURL#url" + url);
            rurl = url;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            jsonParser = new JSONParser();
            jsonDataReturn = jsonParser.getJsonFromUrl(rurl);

            Log.i(TAG+"Request",rurl);
            // The result is always 1; onPostExecute judges the fetch by jsonParser, not by this
            // value.
            return 1;
        }

        @Override
        protected void onPreExecute() {
            prgDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            prgDialog.setCancelable(true);
            prgDialog.setMessage("Fetching Data...");
            prgDialog.show();
        }
        @Override
        protected void onPostExecute(Integer result) {

            // When the parser reports an authorised request, the nodes are parsed and stored. On
            // any exception the spinner is still dismissed, and setupMapAndDrawer reports
            // ERR_NOJOBS_FOUND if no node list was set.
            if (jsonParser.isAuthorisedRequestMade()) {
                try {
                    Log.i(TAG + "Return", jsonDataReturn);
                    allTagsNodes = jsonParser.getImageNodeFromJson();
                    binTagsNode = jsonParser.getBinNodeFromJson();
                    SQLStorage sqlStorage = new SQLStorage(JobsTaken.this);
                    sqlStorage.open();
                    sqlStorage.entryImageNodes(allTagsNodes);
                    sqlStorage.close();
                    prgDialog.dismiss();

                } catch (Exception e) {
                    e.printStackTrace();
                    prgDialog.dismiss();
                }


                // setupMapAndDrawer fills the drawer, and plotTagsOnMap then draws the markers if
                // the map is ready; if not, onMapReady draws them later.
                setupMapAndDrawer();
                plotTagsOnMap(allTagsNodes,true);


            } else {

                if (prgDialog != null) {
                    prgDialog.dismiss();
                }
                // An unauthorised reply also clears the saved login flag inside alertFailure.
                alertFailure(ERR_NOTAUTHORISED,"");
            }
        }// End of onPostExecute method
    }

}
