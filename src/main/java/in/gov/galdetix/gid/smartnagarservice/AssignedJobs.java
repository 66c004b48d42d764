/*
 * Shows on a map the jobs assigned to one vehicle. onCreate builds the service URL from the saved
 * city URL and the vehicle number and mobile in the intent extras. It then asks for the map and
 * starts the fetch in the same call, so the two proceed independently. The background task fills
 * jsonRouteParser, and onPostExecute reads its route, job and bin lists on the UI thread before
 * plotRouteAndJobs draws them. Each job marker's title is its key in markerMap. The click listener
 * uses that key to find the job and build the bundle for ReportTimeline.
 */
package in.gov.galdetix.gid.smartnagarservice;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

/**
 * Map of the jobs assigned to the chosen vehicle: its route (start, destination and waypoints),
 * its jobs coloured by status and the bins, as JSONRouteParser reads them from the server. A
 * job's marker opens its timeline.
 */
public class AssignedJobs extends AppCompatActivity implements OnMapReadyCallback {

    static final String TAG = "AssignedJobs";
    MapFragment mapFragment;
    GoogleMap map;
    String url;
    JSONRouteParser jsonRouteParser;
    ProgressDialog prgDialog;
    ArrayList<ImageNode> imageNodes;
    ArrayList<BinNode> binTagsNode;
    /**
     * Maps a job marker's title to the job's index in imageNodes. It is replaced on every plot so
     * old indices never survive. If two jobs share an image id, the later index overwrites the
     * earlier one, and both markers then open the later job.
     */
    HashMap<String, Integer> markerMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assigned_jobs);
        setTitle(getResources().getString(R.string.title_activity_assigned_jobs));
        Bundle bundle = getIntent().getExtras();
        SharedPreferences prefs = getSharedPreferences("LoginPrefs", MODE_PRIVATE);
        // Falls back to the server_url resource when no city URL was stored at login.
        String userCityURL = prefs.getString("userCityURL", getResources().getString(R.string.server_url));
        // vid and mobile are appended with '&', so they extend a query that the
        // assigned_jobs_service string already opens. With vehicle "1" the URL ends in
        // "&vid=1&mobile=" followed by the number.
        url = userCityURL + getResources().getString(R.string.assigned_jobs_service)
                + "&vid=" + bundle.getString(getString(R.string.VEHICLENO))
                + "&mobile=" + bundle.getString(getString(R.string.MOBILE));
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.assignedMap);
        // onMapReady arrives later on the main thread, while getAssignedJobs below starts its task
        // at once. Nothing here orders the two.
        mapFragment.getMapAsync(this);
        getAssignedJobs();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.getUiSettings().setZoomControlsEnabled(true);
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                Integer index = markerMap.get(marker.getTitle());
                // Route and bin markers have no entry and keep the default behaviour.
                if (index == null) return false;
                // The stored index points into the imageNodes list as it was when the markers were
                // plotted. The bundle is built from that job.
                startActivity(new Intent(AssignedJobs.this, ReportTimeline.class).putExtras(setupReportBundle(imageNodes.get(index))));
                // Returning true consumes the click, so the map neither centres the marker nor
                // opens its info window before the timeline starts.
                return true;
            }
        });
    }

    void getAssignedJobs() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                prgDialog = new ProgressDialog(AssignedJobs.this);
                prgDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                prgDialog.setCancelable(false);
                prgDialog.setMessage("Fetching Data...");
                prgDialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                jsonRouteParser = new JSONRouteParser();
                // Only the download runs off the UI thread. All parsing of the downloaded JSON
                // happens in onPostExecute.
                jsonRouteParser.getJsonFromUrl(url);
                Log.i(TAG, url);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The dialog is not cancelable, so it stays up until the fetch has finished.
                prgDialog.dismiss();
                jsonRouteParser.setRouteNodes();
                try {
                    // If parsing throws, the exception is only printed and imageNodes keeps its
                    // previous value, which is null on the first fetch.
                    imageNodes = jsonRouteParser.getImageNodeFromJson();
                } catch (JSONException je) {
                    je.printStackTrace();
                }
                // Bins are read even when there are no jobs. They are still drawn whenever route
                // jobs or image nodes exist.
                binTagsNode = jsonRouteParser.getBinNodeFromJson();
                // The toast appears only when there is neither a route nor a job list. Bins alone
                // do not count, so an unassigned vehicle such as "99" gets the toast even if bins
                // came back.
                if (!jsonRouteParser.isJobsNodeExists() && imageNodes == null) {
                    Toast.makeText(AssignedJobs.this, getResources().getString(R.string.toast_no_record_found), Toast.LENGTH_LONG).show();
                } else {
                    plotRouteAndJobs();
                }
            }
        }.execute();
    }

    void plotRouteAndJobs() {
        // Clearing first keeps a second plot from stacking markers on the first. markerMap is
        // renewed with it so its indices match the new markers.
        map.clear();
        markerMap = new HashMap<>();
        if (jsonRouteParser.isJobsNodeExists()) {
            // Route markers get no markerMap entry, so tapping them falls through to the default
            // marker behaviour.
            addRouteMarker(jsonRouteParser.getInitial(), R.string.marker_title_route_start, BitmapDescriptorFactory.HUE_AZURE);
            addRouteMarker(jsonRouteParser.getDest(), R.string.marker_title_route_destination, BitmapDescriptorFactory.HUE_AZURE);
            if (jsonRouteParser.getWayPoints() != null) {
                for (LatLng point : jsonRouteParser.getWayPoints()) {
                    addRouteMarker(point, R.string.marker_title_route_waypoint, BitmapDescriptorFactory.HUE_VIOLET);
                }
            }
            // The camera centres on the route start at zoom 14. When there is no route it stays
            // where it was, even if jobs were drawn.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(jsonRouteParser.getInitial(), 14f));
        }
        if (imageNodes != null) {
            // Statuses 0 to 3 get red, orange, yellow and green, as on the other maps.
            float[] hues = {BitmapDescriptorFactory.HUE_RED, BitmapDescriptorFactory.HUE_ORANGE,
                    BitmapDescriptorFactory.HUE_YELLOW, BitmapDescriptorFactory.HUE_GREEN};
            for (int i = 0; i < imageNodes.size(); i++) {
                ImageNode temp = imageNodes.get(i);
                // The title is both the text shown on the marker and the key for markerMap. It is
                // the complain-number prefix, the id and ")", so job 105 ends in "105)".
                String title = getString(R.string.marker_title_complain_no) + temp.getImageId() + ")";
                // Latitude and longitude arrive as strings. A value that is not a number makes
                // parseDouble throw, and plotting stops at that job.
                map.addMarker(new MarkerOptions().title(title)
                        .position(new LatLng(Double.parseDouble(temp.getLat()), Double.parseDouble(temp.getLon())))
                        .snippet(temp.getGarbageType() + " " + temp.getAddress())
                        .icon(BitmapDescriptorFactory.defaultMarker(hues[Integer.parseInt(temp.getStatus()) % hues.length])));
                // The job's list index is stored under the title of its own marker.
                markerMap.put(title, i);
            }
        }
        if (binTagsNode != null) {
            BitmapFactory.Options optionsicon = new BitmapFactory.Options();
            // The drawable is decoded subsampled, so bin icons appear far smaller than the
            // resource image.
            optionsicon.inSampleSize = 10;
            for (BinNode temp : binTagsNode) {
                // Type "1" picks the dustbindp icon and any other value the dustbincp icon. Bin
                // markers have no markerMap entry either.
                map.addMarker(new MarkerOptions().title("(" + temp.getArea() + ")")
                        .position(new LatLng(Double.parseDouble(temp.getLat()), Double.parseDouble(temp.getLon())))
                        .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),
                                temp.getType().equals("1") ? R.drawable.dustbindp : R.drawable.dustbincp, optionsicon))));
            }
        }
    }

    void addRouteMarker(LatLng point, int titleId, float hue) {
        // A missing start, destination or waypoint is simply not drawn.
        if (point != null) {
            map.addMarker(new MarkerOptions().title(getString(titleId)).position(point)
                    .icon(BitmapDescriptorFactory.defaultMarker(hue)));
        }
    }

    Bundle setupReportBundle(ImageNode temp) {
        Bundle bundle = new Bundle();
        // ACTIONPURPOSE carries this activity's TAG, "AssignedJobs", which ReportTimeline keeps as
        // its timeline mode. The other keys are string resources, so the sending and receiving
        // screens must use the same names.
        bundle.putString(getString(R.string.ACTIONPURPOSE), TAG);
        bundle.putString(getString(R.string.IMAGEID), temp.getImageId());
        bundle.putString(getString(R.string.IMAGEPATH), temp.getImagePath());
        bundle.putString(getString(R.string.IMAGETIME), temp.getTime());
        bundle.putString(getString(R.string.IMAGESTATUS), temp.getStatus());
        bundle.putString(getString(R.string.TAKENTIME), temp.getTakenTime());
        bundle.putString(getString(R.string.SITETIME), temp.getSiteTime());
        bundle.putString(getString(R.string.FINALTIME), temp.getFinalTime());
        bundle.putString(getString(R.string.CAPTION), temp.getCaption());
        bundle.putString(getString(R.string.ADDRESS), temp.getAddress());
        bundle.putString(getString(R.string.GARBAGETYPE), temp.getGarbageType());
        bundle.putString(getString(R.string.FEEDBACK), temp.getFeedback());
        return bundle;
    }
}
