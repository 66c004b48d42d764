/*
 * Shows reported jobs and waste bins near the device on a map, and lets the user view a job or
 * move it on to its next step. onCreate reads the caller's extras (mobile number, last coordinates
 * and accuracy), builds the nearby-points URL from the stored city URL, starts location updates
 * and requests the map. getAllTags fetches jobs and bins in the background, and plotTagsOnMap
 * draws them once the map exists. A marker tap passes through selectMarkerWithAccuracy to a menu
 * that depends on the job's status and leads to ReportTimeline, JobsActivity or takeThisJob, which
 * posts the change and fetches again. The position fields are refined by updateGPSCoordinates,
 * saved into the old* fields in onStop, and used as the fallback by onStart and getAllTags.
 */
package in.gov.galdetix.gid.smartnagarservice;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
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
import org.json.JSONException;

/**
 * The map arrives through onMapReady, and location fixes arrive through onLocationChanged once
 * setLocationManager has registered this activity as the listener.
 */
public class TakeJobs extends AppCompatActivity implements OnMapReadyCallback, LocationListener {

    static final String TAG = "TakeJobs";
    MapFragment mapFragment;
    Button seeAllJobsButton;
    GoogleMap map;

    /**
     * Search radius sent with both the nearby-points query and the status-change post; onCreate
     * sets it to 200.
     */
    int distance;
    /**
     * Base of the nearby-points query; getAllTags appends parameters to it, each starting with
     * '&'.
     */
    String url;


    /**
     * Created in the background step of getAllTags and read again in onPostExecute, so the parse
     * happens on the UI thread after the download has finished.
     */
    JSONParser jsonParser;
    String jsonData;
    ProgressDialog prgDialog;
    /**
     * Jobs from the last fetch; markerMap and selectMarker hold positions in this list, so its
     * order must not change between plotting and a marker tap.
     */
    ArrayList<ImageNode> imageNodes;


    NetworkStatus internet;
    /**
     * Request code handled in onActivityResult; the result carries the IMAGEID and STATUS_CODE
     * extras.
     */
    static final int ACTIVITY_RESULT_JOBTAKEN = 1999;
    static final int ACTIVITY_RESULT_JOBFINISHED = 2000;
    String address;
    boolean locationCheck;
    String userMobile, markerType;
    Bundle bundle;
    /**
     * Accuracy of the accepted fix. It starts at 10000, which getAllTags treats as "no fix yet",
     * and selectMarkerWithAccuracy allows marker actions only once it is 50 or less.
     */
    float accuracy;
    /**
     * Time of the last accepted fix, used by updateGPSCoordinates for its 3000 ms rule; nothing in
     * this class resets it.
     */
    private long oldTiime;
    Double latitude, longitude;
    /**
     * Fallback position, first read from the intent extras and later saved by onStop; getAllTags
     * and onStart use it when no current fix exists.
     */
    private Double oldlatitude, oldlongitude;
    float oldaccuracy;

    static String ACTIONPURPOSE = "KeyActionPurpose";

    static final String MOBILE = "KeymobileNumber";
    static final String IMAGEID = "KeyImageId";
    static final String STATUS_CODE = "KeyStatusCode";


    /**
     * Maps a marker title (garbage type plus "(id)") to that job's position in imageNodes;
     * plotTagsOnMap rebuilds it on each call, and a duplicate title keeps only the last index.
     */
    HashMap<String, Integer> markerMap;

    /*Required for location Service*/

    private static final long MIN_TIME_BW_UPDATES = 15000;//in ms
    /**
     * Passed with MIN_TIME_BW_UPDATES to requestLocationUpdates as the minimum distance in metres
     * and the minimum time between updates.
     */
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;
    protected LocationManager locationManager;
    Location mCurrentLocation;
    /**
     * Also acts as a guard: setLocationManager looks up the providers only while this is false,
     * and onStop clears it so the next start looks them up again.
     */
    boolean isGPSEnabled=false;
    /*Required for location Service*/
    private boolean islocationFixed=false;
    String uploadType;
    ArrayList<BinNode> binTagsNode;
    SharedPreferences prefs;
    Intent intent;
    SharedPreferences.Editor editor;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_takejobs);
        // Assumes the extras exist; extactBundle reads the same key again.
        userMobile = getIntent().getExtras().getString(MOBILE);
        distance = 200;
        // The large starting value lets the first real fix pass the "accuracy > newAccuracy" test
        // in updateGPSCoordinates.
        accuracy = 10000;
        oldaccuracy = 10000;
        locationCheck = false;
        url = "";
        internet = NetworkStatus.getInstance(getBaseContext());
        markerType = "4";
        prefs = getSharedPreferences(
                "LoginPrefs", MODE_PRIVATE);
        extactBundle();

        // Falls back to the server_url resource when no city URL has been stored in LoginPrefs.
        String userCityURL=prefs.getString("userCityURL", getResources().getString(R.string.server_url));
        url=userCityURL+getResources().getString(R.string.nearby_points_service);


        setLocationManager();

        initialiseView();
        updateGPSCoordinates();
        getAllTags();
    }

    void initialiseView() {
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.allTagsMap);
        // The map arrives later in onMapReady; until then map is null and plotting does nothing.
        mapFragment.getMapAsync(this);
        seeAllJobsButton = (Button) findViewById(R.id.seeAllJobs);
        seeAllJobsButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (imageNodes == null || imageNodes.size() == 0) {
                            Toast.makeText(getApplicationContext(), "Nothing to show", Toast.LENGTH_SHORT).show();
                        } else {
                            // Status filter "4" makes plotTagsOnMap draw every job, whatever its
                            // status.
                            plotTagsOnMap("4");
                        }
                    }
                }

        );
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored so that plotTagsOnMap and onLocationChanged, which check it for null, can start
        // drawing.
        map = googleMap;
        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setAllGesturesEnabled(true);
        uiSettings.setZoomControlsEnabled(true);
        uiSettings.setCompassEnabled(true);
        uiSettings.setMyLocationButtonEnabled(true);

        //Make sure that the permissions are granted
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {

            map.setMyLocationEnabled(true);
        }


        // Returning true consumes the tap; returning false lets the map run its default marker
        // behaviour. Any exception is swallowed and gives false. This covers markerMap still being
        // null, and bin markers, whose "(area)" titles are not in markerMap, so the null lookup
        // fails when unboxed to int.
        map.setOnMarkerClickListener(
                new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        boolean returnstatus = false;
                        try {
                            if (markerMap.size() != 0) {
                                returnstatus = selectMarkerWithAccuracy(marker);
                            }
                        } catch (Exception e) {
                        }
                        return returnstatus;
                    }
                }
        );
        // Jobs or bins fetched before the map was ready are plotted now.
        if (imageNodes != null || binTagsNode != null) {
            // Filter "0" draws only jobs whose status is "0".
            plotTagsOnMap("0");
        }
    }

    /**
     * Opens the job menu only when the accepted fix is accurate to 50 or less. For example,
     * accuracy 120 shows the wait dialog and returns false, while accuracy 30 looks up the
     * marker's index and returns true.
     */
    boolean selectMarkerWithAccuracy(Marker marker) {
        boolean status = false;
        if (accuracy > 50) {
            Toast.makeText(getApplicationContext(), "Accurate Position Not Achieved", Toast.LENGTH_SHORT).show();
            new AlertDialog.Builder(this).setIcon(R.drawable.ic_action_locate)
                    .setTitle(getResources().getString(R.string.dialogue_message_acquiring_gps))
                    .setMessage(getResources().getString(R.string.dialogue_message_wait_for_gps_fixed))
                    .setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).setCancelable(false).create().show();
        } else {
            selectMarker(markerMap.get(marker.getTitle()), marker);
            status = true;
        }
        return status;
    }

    /**
     * Linear search through imageNodes that returns the first position whose imageId matches, or
     * -1 when there is none.
     */
    int getImageIndexFromImageId(String imageId) {
        int imageIndex = -1;
        ImageNode timg;
        for (int i = 0; i < imageNodes.size(); i++) {
            timg = imageNodes.get(i);
            if (timg.imageId.equals(imageId)) {
                imageIndex = i;
                break;
            }
        }
        return imageIndex;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case ACTIVITY_RESULT_JOBTAKEN:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle res = data.getExtras();
                    String resultImageId = res.getString(IMAGEID);
                    String resultStatus = res.getString(STATUS_CODE);
                    int index = getImageIndexFromImageId(resultImageId);
                    if (index >= 0) {
                        ImageNode img = imageNodes.get(index);
                        img.setStatus(resultStatus);
                    }
                    plotTagsOnMap("0");
                }
                break;
        }
    }

    /**
     * The index must be a valid position in the current imageNodes, normally taken from markerMap.
     * The menu depends on the status string: "0", "1", "2", or anything else.
     */
    void selectMarker(final int index, final Marker marker) {

        final ImageNode temp = imageNodes.get(index);
        String statuscode = temp.getStatus();
        MarkerOptions markerOptions = new MarkerOptions();
        LatLng llatLng = new LatLng(Double.parseDouble(temp.getLat()), Double.parseDouble(temp.getLon()));
        markerOptions.title(temp.getGarbageType() + "(" + temp.getImageId() + ")")
                .position(llatLng)
                .snippet("At (" + temp.getLat() + "," + temp.getLon() + ") " + temp.getStatus());


        // Status "0" offers viewing the report or taking the job.
        if (statuscode.equals("0")) {
            /*Show Download Image Option and Take This Job Option*/
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(temp.getGarbageType() + "(" + temp.getImageId() + ")")
                    .setCancelable(true)
                    .setItems(new String[]{"Download & View Image", "Take This Job"}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                // setupReportBundle replaces the shared bundle field just before
                                // it is handed to the intent.
                                setupReportBundle(index);
                                startActivity(new Intent(TakeJobs.this, ReportTimeline.class).putExtras(bundle));
                            } else if (which == 1) {
                                // The post runs asynchronously. The tapped marker is replaced at
                                // once by an orange one, and on success takeThisJob removes the
                                // original marker again and refetches, and the replot clears this
                                // placeholder.
                                takeThisJob(index, marker);
                                marker.remove();
                                MarkerOptions markerOptions = new MarkerOptions();
                                LatLng llatLng = new LatLng(Double.parseDouble(temp.getLat()), Double.parseDouble(temp.getLon()));
                                markerOptions.title(temp.getGarbageType() + "(" + temp.getImageId() + ")")
                                        .position(llatLng)
                                        .snippet("At (" + temp.getLat() + "," + temp.getLon() + ") " + temp.getStatus());
                                markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE));
                                map.addMarker(markerOptions);
                            }
                        }
                    }).create().show();

        } else if (statuscode.equals("1")) {
            /*Show Download Image Option and Upload Garbage Image Option*/
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            // Status "1" offers viewing the report or opening JobsActivity; the marker is redrawn
            // yellow before the activity starts.
            dialog.setTitle(temp.getGarbageType() + "(" + temp.getImageId() + ")")
                    .setCancelable(true)
                    .setItems(new String[]{"Download & View Image", "Upload Garbage Image"},
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == 0) {
                                        setupReportBundle(index);
                                        startActivity(new Intent(TakeJobs.this, ReportTimeline.class).putExtras(bundle));
                                    } else if (which == 1) {
                                        marker.remove();
                                        MarkerOptions markerOptions = new MarkerOptions();
                                        LatLng llatLng = new LatLng(Double.parseDouble(temp.getLat()), Double.parseDouble(temp.getLon()));
                                        markerOptions.title(temp.getGarbageType() + "(" + temp.getImageId() + ")")
                                                .position(llatLng)
                                                .snippet("At (" + temp.getLat() + "," + temp.getLon() + ") " + temp.getStatus());
                                        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW));
                                        map.addMarker(markerOptions);
                                        // Built after the marker change and just before
                                        // startActivity, because the bundle field is shared with
                                        // setupReportBundle.
                                        setupJobBundle(index);
                                        startActivity(new Intent(TakeJobs.this, JobsActivity.class).putExtras(bundle));
                                    }
                                }
                            }).create().show();
        } else if(statuscode.equals("2")) {
           /*Show Download Image Option and Upload Final Image Option*/
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            // Status "2" follows the same pattern as status "1", with a green marker.
            dialog.setTitle(temp.getGarbageType() + "(" + temp.getImageId() + ")")
                    .setCancelable(true)
                    .setItems(new String[]{"Download & View Image", "Upload Final Image"},
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == 0) {
                                        setupReportBundle(index);
                                        startActivity(new Intent(TakeJobs.this, ReportTimeline.class).putExtras(bundle));
                                    } else if (which == 1) {
                                        marker.remove();
                                        MarkerOptions markerOptions = new MarkerOptions();
                                        LatLng llatLng = new LatLng(Double.parseDouble(temp.getLat()), Double.parseDouble(temp.getLon()));
                                        markerOptions.title(temp.getGarbageType() + "(" + temp.getImageId() + ")")
                                                .position(llatLng)
                                                .snippet("At (" + temp.getLat() + "," + temp.getLon() + ") " + temp.getStatus());
                                        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
                                        map.addMarker(markerOptions);
                                        setupJobBundle(index);
                                        startActivity(new Intent(TakeJobs.this, JobsActivity.class).putExtras(bundle));
                                    }
                                }
                            }).create().show();
        } else{
            /* For any other status show option to download the image only*/
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            // Any other status offers only the report view.
            dialog.setTitle(temp.getGarbageType() + "(" + temp.getImageId() + ")")
                    .setCancelable(true)
                    .setItems(new String[]{"Download & View Image"},
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == 0) {
                                        setupReportBundle(index);
                                        startActivity(new Intent(TakeJobs.this, ReportTimeline.class).putExtras(bundle));
                                    }
                                }
                            }).create().show();
        }

    }

    /**
     * Extras for JobsActivity. IMAGEID and MOBILE use this class's constants, while the other keys
     * come from string resources, so the receiver must read with the same keys.
     */
    void setupJobBundle(int index) {
        bundle = new Bundle();
        ImageNode temp = imageNodes.get(index);
        Log.i("TakeJobs99",temp.getStatus()+" "+temp.getImageId());

        bundle.putString(IMAGEID, temp.getImageId());
        bundle.putString(MOBILE, userMobile);
        bundle.putString(getString(R.string.IMAGESTATUS), temp.getStatus());
        bundle.putString(getString(R.string.LATITUDE), temp.getLat());
        bundle.putString(getString(R.string.LONGITUDE), temp.getLon());
        bundle.putString(getString(R.string.ACCURACY), temp.getAccuracy());
        bundle.putString(getString(R.string.ASSIGNEDTIME), temp.getAssignedDate());

    }

    /**
     * Extras for ReportTimeline. Here the image id is stored under the R.string.IMAGEID resource
     * key, not under the IMAGEID constant used by setupJobBundle.
     */
    void setupReportBundle(int index) {
        bundle = new Bundle();
        ImageNode temp = imageNodes.get(index);
        bundle.putString(getString(R.string.ACTIONPURPOSE), "TakeJobs");
        bundle.putString(getString(R.string.IMAGEID), temp.getImageId());
        bundle.putString(getString(R.string.IMAGEPATH), temp.getImagePath());
        bundle.putString(getString(R.string.LATITUDE), temp.getLat());
        bundle.putString(getString(R.string.LONGITUDE), temp.getLon());
        bundle.putString(getString(R.string.IMAGETIME), temp.getTime());
        bundle.putString(getString(R.string.IMAGESTATUS), temp.getStatus());
        bundle.putString(getString(R.string.TAKENTIME), temp.getTakenTime());
        bundle.putString(getString(R.string.SITETIME), temp.getSiteTime());
        bundle.putString(getString(R.string.SITEIMAGE), temp.getSiteImage());
        bundle.putString(getString(R.string.FINALTIME), temp.getFinalTime());
        bundle.putString(getString(R.string.FINALIMAGE), temp.getFinalImage());
        bundle.putString(getString(R.string.CAPTION), temp.getCaption());
        bundle.putString(getString(R.string.ADDRESS), temp.getAddress());
        bundle.putString(getString(R.string.GARBAGETYPE), temp.getGarbageType());
        bundle.putString(getString(R.string.FEEDBACK), temp.getFeedback());

    }
    /**
     * Adds one marker per bin. Type "1" is labelled DP and uses the dustbindp icon, type "2" uses
     * dustbincp, and any other type is labelled CP and keeps the default marker. A type that is
     * not numeric makes parseInt throw.
     */
    private void displaybins(ArrayList<BinNode> binTagsNode) {

        /* additional param while generating bitmap*/
        BitmapFactory.Options optionsicon = new BitmapFactory.Options();
        // Decodes the icon at a reduced size, set by this sample size, so each marker bitmap stays
        // small; the icon is decoded again for every bin.
        optionsicon.inSampleSize=10;

        for(int j=0;j<binTagsNode.size();j++) {
            BinNode temp= binTagsNode.get(j);
            int binTypeOfMarker = Integer.parseInt(temp.getType());
            MarkerOptions markerOptions = new MarkerOptions();
            String type;
            if (temp.getType().equals("1")) {
                type = "DP";
            } else {
                type = "CP";
            }
            LatLng latLng = new LatLng(Double.parseDouble(temp.getLat()),
                    Double.parseDouble(temp.getLon()));
            markerOptions.title("(" + temp.getArea() + ")")
                    .position(latLng)
                    .snippet("At (" + temp.getLat() + "," + temp.getLon() + ") " + type);
            /*choosing the marker icon depending upon the type of the bin */
             if (binTypeOfMarker == 1 )  {
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),
                        R.drawable.dustbindp,optionsicon)));
            }
            else if(binTypeOfMarker==2) {
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),
                        R.drawable.dustbincp,optionsicon)));
            }

            map.addMarker(markerOptions);
        }
    }
    /**
     * Posts the job's id, current status, user mobile, time and the device's position, radius and
     * accuracy to the status-change service, with a blocking spinner shown while the post runs.
     */
    void takeThisJob(final int index, final Marker marker) {
        ImageNode temp = imageNodes.get(index);
        RequestParams params = new RequestParams();
        params.put("id", temp.getImageId());
        params.put("status_code", temp.getStatus());
        params.put("mobile", userMobile);
        // Fourteen digits, from year down to second, in the device's local time; a retry builds a
        // new one.
        String takenTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        params.put("time", takenTime);

        params.put("latitude", latitude);
        params.put("longitude", longitude);
        params.put("distance", distance);
        params.put("accuracy", Float.valueOf(accuracy));

        // This local dialog hides the field of the same name, so it is separate from the one
        // getAllTags shows.
        final ProgressDialog prgDialog;
        prgDialog = new ProgressDialog(this);
        prgDialog.setCancelable(false);
        prgDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        prgDialog.setMessage("Sending Updates...");
        prgDialog.show();
        String statusurl="";
        String userCityURL=prefs.getString("userCityURL", getResources().getString(R.string.server_url));
        statusurl=userCityURL+getResources().getString(R.string.status_change_service);
        Log.i("TakeJobs", statusurl);
        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.post(statusurl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                marker.remove();
                // remove(int) shifts the jobs after index down by one, so markerMap positions are
                // stale until getAllTags replots.
                imageNodes.remove(index);
                prgDialog.dismiss();
                Toast.makeText(TakeJobs.this, "Job Added!", Toast.LENGTH_LONG).show();
                getAllTags();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                prgDialog.dismiss();
                // When Http response code is '404'
                if (statusCode == 404) {
                    Toast.makeText(getApplicationContext(), "Requested Resource Not Found", Toast.LENGTH_LONG).show();
                }
                // When Http response code is '500'
                else if (statusCode == 500) {
                    Toast.makeText(getApplicationContext(), "Something Went Wrong At Server End", Toast.LENGTH_LONG).show();
                }
                // When Http response code other than 404, 500
                else {
                    Toast.makeText(getApplicationContext(), "Error Occurred \n Most Common Error: \n1. Device not connected to Internet\n2. Web App is not deployed in App server\n3. App server is not running\n HTTP Status code : "
                            + statusCode, Toast.LENGTH_LONG).show();
                }
                AlertDialog.Builder dialog = new AlertDialog.Builder(TakeJobs.this);
                dialog.setTitle("Job Selection Failed!")
                        .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                takeThisJob(index, marker);
                            }
                        }).create();
                dialog.show();
            }
        });
    }


    /**
     * Redraws all jobs that pass the status filter ("4" means all), then the bins. markerMap is
     * replaced before the null-map check, so after any call it holds only positions for what is
     * drawn now.
     */
    void plotTagsOnMap(String markerType) {
        markerMap = new HashMap<String, Integer>();
        // Before onMapReady there is nothing to draw on; onMapReady plots what was fetched.
        if (map == null) {
            return;
        }
        // clear also removes the accuracy circles and bin markers, which is why bins are redrawn
        // at the end.
        map.clear();
        if (imageNodes != null && imageNodes.size() != 0) {
            for (int i = 0; i < imageNodes.size(); i++) {
                ImageNode temp = imageNodes.get(i);
                // The status must be numeric or parseInt throws. The colour depends on it: 0 red,
                // 1 orange, 2 yellow, 3 green, and other values keep the default marker.
                int colorOfMarker = Integer.parseInt(temp.getStatus());
                if (temp.getStatus().equals(markerType) || markerType.equals("4")) {
                    MarkerOptions markerOptions = new MarkerOptions();
                    LatLng llatLng = new LatLng(Double.parseDouble(temp.getLat()), Double.parseDouble(temp.getLon()));
                    markerOptions.title(temp.getGarbageType() + "(" + temp.getImageId() + ")")
                            .position(llatLng)
                            .snippet("At (" + temp.getLat() + "," + temp.getLon() + ") " + temp.getStatus());

                    markerMap.put(temp.getGarbageType() + "(" + temp.getImageId() + ")", i);
                    /*choosing different color for the marker depending upon the status of the image */
                    if (colorOfMarker == 0)
                        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                    else if (colorOfMarker == 1)
                        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE));
                    else if (colorOfMarker == 2)
                        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW));
                    else if (colorOfMarker == 3)
                        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));

                    map.addMarker(markerOptions);

                }
            }
            if (imageNodes.size() != 0) {
                // Centres at zoom 16 on the first job in the list, even when the filter left it
                // undrawn.
                map.moveCamera(
                        CameraUpdateFactory.newLatLngZoom(
                                new LatLng(Double.parseDouble(imageNodes.get(0).getLat()),
                                        Double.parseDouble((imageNodes.get(0).getLon()))), 16f)
                );
            }
        }
        /*plot bins too */
        if(binTagsNode!=null){
        displaybins(binTagsNode);
        }
    }

    /**
     * Fetches the nearby jobs and bins off the UI thread and plots them when done; it always
     * returns true at once, before the fetch finishes.
     */
    public boolean getAllTags() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                prgDialog = new ProgressDialog(TakeJobs.this);
                prgDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                prgDialog.setCancelable(false);
                prgDialog.setMessage("Fetching Data...");
                prgDialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                jsonParser = new JSONParser();
                // Uses the fallback position when no fix has been accepted yet. For example, a
                // null latitude sends oldlatitude, and accuracy still at 10000 sends oldaccuracy;
                // the status parameter is always 0.
                String lurl = new StringBuffer()
                        .append(url)
                        .append("&distance=").append(distance)
                        .append("&lat=").append(latitude == null ? oldlatitude : latitude)
                        .append("&lon=").append(longitude == null ? oldlongitude : longitude)
                        .append("&accuracy=").append(accuracy==10000? oldaccuracy :accuracy)
                        .append("&status=").append(0)
                        .toString();
               jsonData = jsonParser.getJsonFromUrl(lurl);
                Log.i("TakeJobs", lurl);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                try {
                    // If parsing throws, the exception is only printed and both lists keep their
                    // earlier values.
                    imageNodes = jsonParser.getImageNodeFromJson();
                    binTagsNode=jsonParser.getBinNodeFromJson();
                } catch (JSONException je) {
                    je.printStackTrace();
                }
                prgDialog.dismiss();

                /* If neither images nor bins were found, check whether
                * the request itself succeeded */
                if (imageNodes == null && binTagsNode==null) {
                    // Both lists null but a successful request means an empty result; a failed
                    // request goes to alertFailure.
                    if (jsonParser.isRequestSucceded()) {
                        Toast.makeText(TakeJobs.this, getResources().getString(R.string.toast_no_record_found), Toast.LENGTH_LONG).show();
                    }
                    else{
                        alertFailure();
                    }

                }
                else {
                    plotTagsOnMap("0");
                }
                prgDialog.dismiss();
            }
        }.execute(null, null, null);
        return true;
    }

    /**
     * When the device is online, shows a dialog that closes the activity once the user confirms.
     * When offline, it shows a toast and closes at once.
     */
    void alertFailure() {
        if (internet.isOnline()) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.dialouge_title_error))
                    .setMessage(R.string.dialouge_message_no_reported_jobs_here)
                    .setCancelable(false)
                    .setPositiveButton(R.string.button_go_back, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).create();
            dialog.show();
        } else {
            Toast.makeText(getApplicationContext(), "No Network Connection", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }


    /*Functions and methods required for location service*/
    public void setLocationManager() {

        String provider_info = "";
        try {

            // get GPS status
            if(!isGPSEnabled) {
                locationManager = (LocationManager) getApplicationContext()
                        .getSystemService(LOCATION_SERVICE);

                isGPSEnabled = locationManager
                        .isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean isNetworkEnabled = locationManager
                        .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                if (isGPSEnabled) {
                    Log.d(TAG , "Application uses GPS Service");
                    provider_info = LocationManager.GPS_PROVIDER;

                } else if (isNetworkEnabled) {
                    Log.d(TAG , "Application use Network State to get GPS coordinates");
                    provider_info = LocationManager.NETWORK_PROVIDER;
                }
            }
            if (!provider_info.isEmpty()
                    && (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED)) {
                locationManager.requestLocationUpdates(
                        provider_info,
                        MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                // Seeds mCurrentLocation from the last known fix, so updateGPSCoordinates has
                // something to use before the first callback.
                if (locationManager != null) {
                    mCurrentLocation = locationManager
                            .getLastKnownLocation(provider_info);
                }
            }
        }catch (Exception e){
            Log.e(TAG, "Cannot connect to LocationManager", e);
        }
    }
    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG , "Firing onLocationChanged..............................................");
        // Every fix, the first one after the stored location was cleared included, updates the
        // coordinates and accuracy.
        islocationFixed=true;
        mCurrentLocation = location;
        updateGPSCoordinates();
        LatLng pickedPoint = new LatLng(location.getLatitude(),
                location.getLongitude());
        // Until the map is ready, only the coordinates are kept.
        if (map == null) {
            return;
        }
        // Moves the camera to the fix only when a fetch has returned an empty job list; otherwise
        // plotTagsOnMap positions the camera.
        if (imageNodes != null && imageNodes.size() == 0) {
            map.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(
                            new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude())
                            , 16f)
            );
        }
        map.addCircle(new CircleOptions()
                .center(pickedPoint)
                .radius(50)
                .fillColor(0x251384A1)
                .strokeColor(0x251384A5)
                .strokeWidth(3));
    }
    /**
     * Accepts a fix if it is more accurate than the stored one, or if it is more than 3000 ms
     * newer than the last accepted fix. For example, with stored accuracy 20, a fix of 35 that is
     * 2000 ms newer is rejected, while one that is 4000 ms newer is accepted and sets accuracy to
     * 35.
     */
    public void updateGPSCoordinates() {
        if (mCurrentLocation != null && mCurrentLocation.hasAccuracy()) {
            islocationFixed=true;
            Double newAccurary = new Double(mCurrentLocation.getAccuracy());
            Double newLat = mCurrentLocation.getLatitude();
            Double newLon = mCurrentLocation.getLongitude();
            long currentTiime = mCurrentLocation.getTime();
            Log.i("TakeJobs00", newAccurary+" "+accuracy);
            if ((newAccurary != null) && (newLat != null) && (newLon != null)
                    && ((accuracy > newAccurary) ||
                    ((currentTiime > 0) && (currentTiime - oldTiime > 3000)))) {
                latitude = newLat;
                longitude = newLon;
                accuracy = newAccurary.floatValue();
                oldTiime = currentTiime;
            }
        }
    }
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }
    @Override
    public void onProviderEnabled(String s) {

    }
    @Override
    public void onProviderDisabled(String s) {

    }
    /**
     * If the GPS provider is off, a dialog that cannot be cancelled sends the user to the system
     * location settings.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (locationManager != null) {
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                new AlertDialog.Builder(this).setIcon(R.drawable.ic_action_locate)
                        .setTitle("Enable GPS")
                        .setMessage("Please Enable GPS")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        }).setCancelable(false).create().show();
            }
        }
    }
    @Override
    public void onStart() {
        //get GPS location
        super.onStart();
        Log.i("TakeJobs0111", "onStart");
        if(locationManager == null)
            setLocationManager();
        else {
            setLocationManager();
            accuracy = oldaccuracy;
            latitude = oldlatitude;
            longitude = oldlongitude;
        }
        updateGPSCoordinates();
    }
    @Override
    protected void onStop() {
        super.onStop();
        Log.i("TakeJobs0112", "onStop");
        if(locationManager != null) {
            locationManager.removeUpdates(TakeJobs.this);
            locationManager = null;
            mCurrentLocation=null;
            islocationFixed=false;
            oldaccuracy=accuracy;
            oldlatitude=latitude;
            oldlongitude=longitude;
            isGPSEnabled=false;
        }
    }

    /*Reads the values passed in the intent extras*/
    private void extactBundle(){
        Bundle bundle = getIntent().getExtras();
        userMobile =bundle.getString(MOBILE);
        uploadType = bundle.getString (getString(R.string.ACTIONPURPOSE));
        oldlatitude=new Double(bundle.getString(getString(R.string.LATITUDE)));
        oldlongitude=new Double(bundle.getString(getString(R.string.LONGITUDE)));
        oldaccuracy= (float) Double.parseDouble(bundle.getString(getString(R.string.ACCURACY)));
    }
}
