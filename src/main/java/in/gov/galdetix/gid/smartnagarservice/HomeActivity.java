/*
 * Runs the home screen of the job app: it reads the stored login and server address, tracks the
 * device position, and opens job, account, help and offline screens once network, login, position
 * and vehicle checks pass. Position fixes come from LocationManager into the location field and
 * pass through updateGPSCoordinates, which keeps one preferred fix in latitude, longitude and
 * accurary. onStop copies that fix into the old* fields and stops updates, and onStart registers
 * again. The vehicle button runs dataFromURL in the background to fill vehicleNoToid and the
 * spinner, and the spinner choice sets vehicleno, which the assigned-jobs path requires.
 */
package in.gov.galdetix.gid.smartnagarservice;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener, LocationListener {

    /**
     * Status codes for alertFailure, which turns each code into its own toast or dialog.
     */
    static int ERR_INTERNET = 1, ERR_POSITION = 2;
    static int ERR_VEHICLENOTSELECTED = 3;
    static int ERR_VEHICLEJOBSFOUND = 4;
    static int ERR_NOTREGISTERED=5;
    public static String TAG = "HomeActivity";
    /**
     * Built in initialiseView from the stored city base URL plus the assigned-vehicle service
     * path, and read by dataFromURL on its background thread.
     */
    String url;
    /**
     * Holds the vid of the chosen spinner entry as text; it stays null until a vehicle list has
     * loaded and an entry is selected, and while null the assigned-jobs screen is refused.
     */
    String vehicleno = null;
    /**
     * Accuracy in meters of the kept fix, as Location.getAccuracy reports it; lower is better, and
     * oldaccuracy carries it from onStop to onStart.
     */
    float accurary, oldaccuracy;
    private String userMobile = null;
    SharedPreferences prefs;
    DrawerLayout mDrawerLayout;
    ListView mDrawerList;
    ActionBarDrawerToggle mDrawerToggle;
    NetworkStatus internet;
    Spinner spVehicle;
    ProgressDialog prgDialog;
    /**
     * Maps each spinner label "vehicle_name-full_reg_no" to its vid; entries from earlier fetches
     * stay, and a repeated label keeps the last vid read.
     */
    HashMap<String, Integer> vehicleNoToid;
    SharedPreferences.Editor editor;

    //GPS Module
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;
    private static final long MIN_TIME_BW_UPDATES = 0;
    Location location;
    Double latitude, longitude;
    private Double oldlatitude, oldlongitude;
    private LocationManager locationManager;
    /**
     * When true, setLocationManager skips choosing a provider; it becomes true when GPS is on or
     * when neither location permission is granted, and onStop clears it.
     */
    boolean isGPSEnabled = false;
    boolean islocationFixed = false;
    TextView tvlocationStatus;
    /**
     * Time in milliseconds of the last kept fix, compared against new fixes for the three-second
     * rule in updateGPSCoordinates.
     */
    private long oldTiime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        vehicleNoToid = new HashMap<String, Integer>();
        prgDialog = new ProgressDialog(this);
        // Starting at 10000 meters lets the first fix that reports any smaller accuracy replace
        // the empty position.
        accurary = 10000;
        oldaccuracy = accurary;
        internet = NetworkStatus.getInstance(getBaseContext());
        setContentView(R.layout.activity_home);
        setTitle(getResources().getString(R.string.title_activity_home));
        // initialiseView must follow setContentView because it looks up views, and must come
        // before setLocationManager because a last-known fix is written straight to
        // tvlocationStatus.
        initialiseView();
        setLocationManager();
    }

    public void setLocationManager() {
        try {
            String provider_info = "";
            // Skipped when a provider was already chosen; provider_info then stays empty, so this
            // call does nothing more, as on the onStart that follows onCreate when GPS was
            // selected.
            if (!isGPSEnabled) {
                locationManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);
                isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                // GPS is preferred; the network provider is used only when GPS is off, and with
                // both off no provider is chosen.
                if (isGPSEnabled) {
                    Log.d(TAG, "Application use GPS Service");
                    provider_info = LocationManager.GPS_PROVIDER;
                } else if (isNetworkEnabled) {
                    Log.d(TAG, "Application use Network State to get GPS coordinates");
                    provider_info = LocationManager.NETWORK_PROVIDER;
                }
            }
            // An empty provider means no update registration and no last-known lookup. Coordinates
            // then stay as they were. Updates are requested from the chosen provider only with a
            // location permission; without one, isGPSEnabled keeps later calls from choosing again.
            if (!provider_info.isEmpty()) {
                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    isGPSEnabled = true;
                } else {
                    locationManager.requestLocationUpdates(provider_info, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                }

                if (locationManager != null) {
                    // Reading the last known fix lets the screen show a position before the first
                    // callback arrives; any exception here or above is only logged.
                    location = locationManager.getLastKnownLocation(provider_info);
                    updateGPSCoordinates();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Impossible to connect to LocationManager", e);
        }
    }

    /**
     * Takes the current location and keeps it only when it is more accurate than the kept fix or
     * more than 3000 ms newer; fixes without accuracy are ignored entirely. Example: kept fix 12 m
     * at time T; a 20 m fix at T+2000 is rejected, but at T+4000 it is kept and accurary rises to
     * 20, so a newer fix can replace a better one.
     */
    public void updateGPSCoordinates() {
        if (location != null && location.hasAccuracy()) {
            islocationFixed = true;
            Float newAccurary = location.getAccuracy();
            long currentTiime = location.getTime();
            Log.i(TAG, "updateGPSCoordinates#00#newAccuracy" + newAccurary + " accurary " + accurary);
            if (((newAccurary != null) && (accurary > newAccurary)) || ((currentTiime > 0) && ((currentTiime - oldTiime) > 3000))) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                accurary = newAccurary;
                oldTiime = currentTiime;
            }
            // Shows kept and newest coordinates side by side as kept/newest, each to five
            // decimals, followed by the kept accuracy.
            tvlocationStatus.setText("(" + getString(R.string.location_bar_lat) + String.format("%.5f",latitude) + "/" + String.format("%.5f",location.getLatitude()) + " " + getString(R.string.location_bar_lon)
                    + String.format("%.5f",longitude) + "/" + String.format("%.5f",location.getLongitude()) + " " + getString(R.string.location_bar_acc)
                    + String.format("%.5f",accurary) + ")");
        }
    }


    void initialiseView() {
        prefs = getSharedPreferences("LoginPrefs", MODE_PRIVATE);
        userMobile = prefs.getString("UserMobile", "0123456789");
        // Without a stored city URL the server_url resource is used as the base.
        String userCityURL = prefs.getString("userCityURL", getResources().getString(R.string.server_url));
        url = userCityURL + getResources().getString(R.string.assigned_vehicle_service);
        setupDrawerAndListener();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        initialiseSpinner();
        Button takeJobsButton = (Button) findViewById(R.id.takeJobsButton);
        takeJobsButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (internet.isOnline()) {
                    // This button also demands accuracy below 50 meters; the drawer's take-jobs
                    // entry only checks that coordinates exist and sends no ACTIONPURPOSE.
                    if ((latitude != null) && (longitude != null) && (accurary < 50)) {
                        Bundle bundle = new Bundle();
                        bundle.putString(getString(R.string.MOBILE), userMobile);
                        bundle.putString(getString(R.string.LATITUDE), Double.toString(latitude));
                        bundle.putString(getString(R.string.LONGITUDE), Double.toString(longitude));
                        bundle.putString(getString(R.string.ACCURACY), Double.toString(accurary));
                        bundle.putString(getString(R.string.ACTIONPURPOSE), TAG);
                        Intent intent = new Intent(HomeActivity.this, TakeJobs.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } else {
                        alertFailure(ERR_POSITION);
                    }
                } else alertFailure(ERR_INTERNET);
            }
        });
        Button getVehcileButton = (Button) findViewById(R.id.getVehiclesButton);
        getVehcileButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (internet.isOnline()) {
                    // The spinner dialog is shown before the task starts, and the task's
                    // onPostExecute dismisses it; being cancelable, the user may close it while
                    // the fetch continues.
                    prgDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    prgDialog.setCancelable(true);
                    prgDialog.setMessage(getString(R.string.dialouge_message_fetching_vehicle_details));
                    prgDialog.show();
                    // A fresh task is built on each click because an AsyncTask instance can be
                    // executed only once.
                    dataFromURL dtFrmURL = new HomeActivity.dataFromURL();
                    dtFrmURL.execute();

                } else alertFailure(ERR_INTERNET);

            }
        });

        Button getJobsButton = (Button) findViewById(R.id.getJobsButton);
        getJobsButton.setVisibility(View.VISIBLE);
        getJobsButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                startAssignedJobsActivity();
            }
        });
        // Found after the buttons but still before setLocationManager runs from onCreate, so the
        // first fix can be displayed.
        tvlocationStatus = (TextView) findViewById(R.id.locationStatus);
        tvlocationStatus.setText("Locating");
    }

    /**
     * Fills the drawer with generateList entries, sends a tapped index to selectItem and closes
     * the drawer, and switches the action bar title as the drawer opens and closes.
     */
    private void setupDrawerAndListener() {

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        // The order of entries returned by generateList must match the case numbers in selectItem.
        mDrawerList.setAdapter(new HomeMenuAdapter(getBaseContext(), android.R.layout.simple_list_item_1, generateList()));
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
                mDrawerLayout.closeDrawer(mDrawerList);

            }
        });
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                getSupportActionBar().setTitle(getString(R.string.drawer_close));
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                getSupportActionBar().setTitle(getString(R.string.drawer_open));
            }
        };
        mDrawerToggle.setDrawerIndicatorEnabled(true);

        mDrawerLayout.setDrawerListener(mDrawerToggle);

    }

    /**
     * Checks login first, then coordinates; when offline it still opens JobsTaken, after the
     * no-network toast, with OfflineSubmission.TAG as the purpose instead of this screen's TAG.
     */
    private void startJobsTakenActivity() {
        if (prefs.getBoolean("LoginKey", false)) {
            Bundle bundle = new Bundle();
            if ((latitude != null) && (longitude != null)) {
                bundle.putString(getString(R.string.LATITUDE), latitude.toString());
                bundle.putString(getString(R.string.LONGITUDE), longitude.toString());
                bundle.putString(getResources().getString(R.string.ACCURACY), Double.toString(accurary));
                bundle.putString(getString(R.string.MOBILE), userMobile);
                if (internet.isOnline()) {
                    bundle.putString(getString(R.string.ACTIONPURPOSE), TAG);
                } else {
                    alertFailure(ERR_INTERNET);
                    bundle.putString(getString(R.string.ACTIONPURPOSE), OfflineSubmission.TAG);
                }
                Intent intent = new Intent(this, JobsTaken.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else alertFailure(ERR_POSITION);
        } else alertFailure(ERR_NOTREGISTERED);

    }

    /**
     * Checks run in order: network, login, coordinates, then a selected vehicle, and only when all
     * pass does AssignedJobs open with this screen's TAG as purpose. A user who is not logged in
     * gets a non-cancelable prompt whose OK opens LoginActivity.
     */
    private void startAssignedJobsActivity() {
        if (internet.isOnline()){
            if (prefs.getBoolean("LoginKey", false)) {
            if ((latitude != null) && (longitude != null)) {
                Bundle bundle = new Bundle();
                bundle.putString(getString(R.string.VEHICLENO), vehicleno);
                bundle.putString(getString(R.string.MOBILE), userMobile);
                bundle.putString(getString(R.string.LATITUDE), Double.toString(latitude));
                bundle.putString(getString(R.string.LONGITUDE), Double.toString(longitude));
                bundle.putString(getString(R.string.ACCURACY), Double.toString(accurary));

                if (internet.isOnline()) {
                    if (vehicleno != null) {
                        bundle.putString(getString(R.string.ACTIONPURPOSE), TAG);
                        Intent intent = new Intent(this, AssignedJobs.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } else alertFailure(ERR_VEHICLENOTSELECTED);
                } else {
                    bundle.putString(getString(R.string.ACTIONPURPOSE), OfflineSubmission.TAG);
                    alertFailure(ERR_INTERNET);
                }
            } else alertFailure(ERR_POSITION);
        } else new AlertDialog.Builder(this)
                .setIcon(R.drawable.x)
                .setTitle("Not Registered")
                .setMessage("Do You Want to Register")

                // Set up the buttons
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
                        startActivity(intent);
                        dialog.dismiss();
                    }

                }).setCancelable(false).create().show();
    }else {
            alertFailure(ERR_INTERNET);
    } }
    //Shows the toast or dialog for the given failure status
    void alertFailure(int status) {
        // A code matching none of the branches shows nothing.
        if (status == ERR_INTERNET) {
            Toast.makeText(getApplicationContext(), "No Network Connection", Toast.LENGTH_SHORT).show();

        } else if (status == ERR_VEHICLENOTSELECTED) {
            Toast.makeText(getApplicationContext(), "No Vehicle Selected", Toast.LENGTH_SHORT).show();

        } else if (status == ERR_POSITION) {
            Toast.makeText(getApplicationContext(), "Accurate Position Not Achieved", Toast.LENGTH_SHORT).show();

        } else if (status == ERR_VEHICLEJOBSFOUND) {
            // This code shows both a short toast and a modal dialog that only its button can
            // close.
            Toast.makeText(getApplicationContext(), "Unable to get Vehicles details", Toast.LENGTH_SHORT).show();

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            AlertDialog dialog = alertDialog.setTitle("Error!").setMessage("No Jobs")
                    .setCancelable(false)
                    .setPositiveButton("Go Back.", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
            dialog.show();

        } else if (status== ERR_NOTREGISTERED ){
            // Same registration prompt as in startAssignedJobsActivity: OK opens LoginActivity and
            // the dialog cannot be dismissed otherwise.
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.x)
                    .setTitle("Not Registered")
                    .setMessage("Do You Want to Register")

                    // Set up the buttons
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
                            startActivity(intent);
                            dialog.dismiss();
                        }

                    }).setCancelable(false).create().show();
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finish is called after the default back handling.
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after restore makes the drawer indicator match whether the drawer is open.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle is told of configuration changes so its indicator keeps up with the new
        // configuration.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Positions follow generateList: 0 jobs taken, 1 assigned jobs, 2 take jobs, 3 account or
     * login, 4 help, 5 about; any other position does nothing.
     */
    void selectItem(int position) {
        switch (position) {
            case 0:
                startJobsTakenActivity();
                break;
            case 1:
                startAssignedJobsActivity();
                break;
            case 2:
                startTakeJobs();
                break;
            case 3:
                startMyAccountJobs();
                break;
            case 4:
                startHelpActivity();
                break;
            case 5:
                startAcknowledgmentActivity();
                break;

        }
    }

    private void startHelpActivity() {
        Intent intent = new Intent(this, HelpActivity.class);
        startActivity(intent);
    }

    private void startAcknowledgmentActivity() {
        Intent intent = new Intent(this, Acknowledgment.class);
        startActivity(intent);
    }

    /**
     * Opens MyAccount when logged in and LoginActivity otherwise, matching the label generateList
     * chose for this entry.
     */
    private void startMyAccountJobs() {
        Intent intent;
        if (prefs.getBoolean("LoginKey", false)) {

            intent = new Intent(this, MyAccount.class);
        } else {
            intent = new Intent(this, LoginActivity.class);
        }
        startActivity(intent);
    }

    /**
     * Unlike the take-jobs button, this needs only non-null coordinates, with no accuracy limit
     * and no ACTIONPURPOSE in the bundle.
     */
    private void startTakeJobs() {
        if (internet.isOnline()) {
            if ((latitude != null) && (longitude != null)) {
                Bundle bundle = new Bundle();
                bundle.putString(getString(R.string.MOBILE), userMobile);
                bundle.putString(getString(R.string.LATITUDE), Double.toString(latitude));
                bundle.putString(getString(R.string.LONGITUDE), Double.toString(longitude));
                bundle.putString(getString(R.string.ACCURACY), Double.toString(accurary));
                Intent intent = new Intent(this, TakeJobs.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else alertFailure(ERR_POSITION);
        } else alertFailure(ERR_INTERNET);

    }

    /**
     * No network or login check is done here; the caller must ensure latitude and longitude are
     * non-null, because Double.toString unboxes them and a null would throw.
     */
    private void startOfflineJobs() {
        Bundle bundle = new Bundle();
        bundle.putString(getString(R.string.ACTIONPURPOSE), OfflineSubmission.TAG);
        bundle.putString(getString(R.string.MOBILE), userMobile);
        bundle.putString(getString(R.string.LATITUDE), Double.toString(latitude));
        bundle.putString(getString(R.string.LONGITUDE), Double.toString(longitude));
        bundle.putString(getString(R.string.ACCURACY), Double.toString(accurary));
        Intent intent = new Intent(this, OfflineSubmission.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Builds six drawer entries; the fourth shows the stored user name, defaulting to "MyAccount",
     * when logged in and "Login" otherwise.
     */
    ArrayList<HomeMenuList> generateList() {
        ArrayList<HomeMenuList> menuList = new ArrayList<>();
        menuList.add(new HomeMenuList(getString(R.string.activity_title_jobs_taken), R.drawable.circle));
        menuList.add(new HomeMenuList(getString(R.string.activity_title_jobs_assigned), R.drawable.circle));
        menuList.add(new HomeMenuList(getString(R.string.activity_title_take_jobs), R.drawable.circle));
        if (prefs.getBoolean("LoginKey", false)) {
            String accName = prefs.getString("UserName", "MyAccount");
            menuList.add(new HomeMenuList(accName, R.drawable.circle));
        } else {
            menuList.add(new HomeMenuList("Login", R.drawable.circle));
        }
        menuList.add(new HomeMenuList(getString(R.string.activity_title_help), R.drawable.circle));
        menuList.add(new HomeMenuList(getString(R.string.activity_title_about), R.drawable.circle));
        return menuList;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result=true;
        // The drawer toggle gets the item first so the home icon opens the drawer; only items it
        // does not consume reach the switch.
        if (mDrawerToggle.onOptionsItemSelected(item)==false) {

            int id= item.getItemId();
            switch (id){
                case R.id.action_change_language:
                    showChangeLangDialog();
                break;
                case  R.id.action_logout:
                    showLogOutDialog();
                    break;
                case R.id.action_offline_jobs:
                    // Offline jobs need coordinates but not accuracy, network or login.
                    if ((latitude != null) && (longitude != null)) startOfflineJobs();
                    else alertFailure(ERR_POSITION);
                    break;
                default:
                result = super.onOptionsItemSelected(item);
            }
        }
        return result;
    }

    /**
     * Confirming logout only acts when logged in: it clears LoginKey, resets CITY_URL to the
     * default server's city service, empties the local database, then opens LoginActivity and
     * finishes this screen. When not logged in, OK just closes the dialog.
     */
    public void showLogOutDialog(){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(getResources().getString(R.string.action_logout));
        dialogBuilder.setMessage(getResources().getString(R.string.action_logout_message));
        dialogBuilder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(prefs.getBoolean("LoginKey",false))
                {
                    editor = prefs.edit();
                    editor.putBoolean("LoginKey",false);
                    // After logout, CITY_URL points back at the default server, not at the city
                    // the user had chosen.
                    String CITY_URL = getResources().getString(R.string.server_url)+getResources().getString(R.string.city_service);
                    editor.putString("CITY_URL",CITY_URL);
                    editor.apply();

                    SQLStorage sqlStorage = new SQLStorage(HomeActivity.this).open();
                    sqlStorage.clearDB();
                    sqlStorage.close();

                    Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });
        dialogBuilder.setNegativeButton(getResources().getString(R.string.dialouge_button_cancel),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        AlertDialog logOutDialog = dialogBuilder.create();
        logOutDialog.show();
    }

    /**
     * Offers a language choice in a dialog: position 0 stores "en", position 1 stores "hi", and
     * anything else falls back to "en", before setLangRecreate applies it.
     */
    public void showChangeLangDialog() {
        final Dialog dialogBuilder = new Dialog(this);
        dialogBuilder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogBuilder.setContentView(R.layout.dialog_change_language);
        dialogBuilder.setCancelable(true);
        final Spinner spinnerlanguages =(Spinner) dialogBuilder.findViewById(R.id.spinnerlanguage);
        Button changeLanguage = (Button) dialogBuilder.findViewById(R.id.changeLanguage);
        changeLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int langpos =spinnerlanguages.getSelectedItemPosition();
                switch(langpos){
                    case 0:
                        // commit writes synchronously, so LANG is stored before setLangRecreate
                        // may restart the screen.
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("LANG", "en").commit();
                        setLangRecreate("en");
                        break;
                    case 1:
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("LANG", "hi").commit();
                        setLangRecreate("hi");
                        break;
                    default:
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("LANG", "en").commit();
                        setLangRecreate("en");
                        break;

                }

                dialogBuilder.dismiss();
            }
        });
        Button cancelDialog = (Button) dialogBuilder.findViewById(R.id.cancelLanguageDialog);
        cancelDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogBuilder.dismiss();
            }
        });

        dialogBuilder.show();
    }
    /**
     * Changes the locale only when its language differs from the current one: it sets the default
     * locale and resource configuration, then starts a new HomeActivity and finishes this one.
     * Choosing the current language changes nothing beyond logging.
     */
    public void setLangRecreate(String langval) {
        Configuration config = getBaseContext().getResources().getConfiguration();
        if (!  config.locale.getLanguage().equals(langval))
        {
            Log.i(TAG +"88",langval);
            Locale locale = new Locale(langval);
            Locale.setDefault(locale);
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config,getBaseContext().getResources().getDisplayMetrics());
            Intent refresh = new Intent(this, HomeActivity.class);
           refresh.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(refresh);
            finish();
        }
        Log.i(TAG +"99",langval);
    }
    @Override
    protected void onResume() {
        super.onResume();
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean statusGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if(!statusGPS){
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_action_locate)
                    .setTitle(getResources().getString(R.string.dialogue_title_enable_gps))
                    .setMessage(getResources().getString(R.string.dialogue_message_enable_gps))
                    .setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialoginterface, int i)
                        {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    }).setCancelable(false).create().show();
        }
    }


    //Spinner
    private void initialiseSpinner() {
        spVehicle = (Spinner) findViewById(R.id.spVehicle);
        spVehicle.setOnItemSelectedListener(this);
        // The spinner stays hidden until loadSpinnerData gives it a vehicle list.
        spVehicle.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the labels in the spinner and makes it visible; setting the adapter replaces any
     * earlier list.
     */
    private void loadSpinnerData(List<String> vehicleList) {
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, vehicleList);
        dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        // attaching data adapter to spinner
        spVehicle.setAdapter(dataAdapter);
        if (dataAdapter != null) spVehicle.setVisibility(View.VISIBLE);
    }

    /**
     * A Spinner selects its first entry on its own once an adapter is set, so vehicleno usually
     * gets the first vehicle's vid without a tap. The label is looked up in vehicleNoToid to find
     * the vid.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        //get the vehicle type number from he spinner spvehicle
        String vehicleTypeNo = parent.getItemAtPosition(position).toString();
        //if there is a vehicle type number selected then map it to the vehicle id
        if (vehicleTypeNo != null) vehicleno = vehicleNoToid.get(vehicleTypeNo).toString();
    }

    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Fetches the vehicle list: doInBackground downloads and parses it off the main thread, then
     * onPostExecute on the main thread builds the labels, fills vehicleNoToid, dismisses the
     * progress dialog and either loads the spinner or reports ERR_VEHICLEJOBSFOUND. isExecuted
     * becomes true only once an entry parses, so an empty array or one with no valid entry counts
     * as failure. Example: two objects, one missing "vid", yield a single spinner label.
     */
    class dataFromURL extends AsyncTask<Void, Void, JSONArray> {
        ArrayList<String> completVehicleList = null;
        JSONArray jsonArray = null;
        String jsonArrayString;
        boolean isExecuted = false;

        protected JSONArray doInBackground(Void... arrays) {
            JSONParser jsonParser = new JSONParser();
            /** Open the URL address specified in "url"
             * Create a JSONArray object from the recieved data **/
            jsonParser.getJsonFromUrl(url);

            //** Get the string representation of the JSONArray from the JSONParser **/
            jsonArrayString = jsonParser.getCompleteJson();

            //* If the URL does not return a JSONArray. No vehicles. Do nothing  **/
            if (jsonArrayString == null) return null;

            //* If the URL returned JSONArray. Format it into vehicleno List to add to the spinner spVehicle**/
            try {
                // A response that is not a JSON array leaves jsonArray null, which onPostExecute
                // treats as no vehicles.
                jsonArray = new JSONArray(jsonArrayString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonArray;
        }

        //Code to parse the complet JSONArray and fill in the List<String>
        @Override
        protected void onPostExecute(JSONArray result) {
            completVehicleList = new ArrayList<>();
            // If the return JSONArrayList is incorrect. Do nothing and alert user
            if (jsonArray == null) {
                completVehicleList = null;
            } else {

                //get the length of the JSONArray
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String vehicleDetails = jsonObject.getString("vehicle_name") + "-" + jsonObject.getString("full_reg_no");
                        // vid is read before the label is added, so an object missing any of the
                        // three keys adds neither a label nor a map entry.
                        Integer vid = jsonObject.getInt("vid");
                        completVehicleList.add(vehicleDetails);
                        vehicleNoToid.put(vehicleDetails, vid);
                        isExecuted = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            prgDialog.dismiss();
            // Reading through getCompletVehicleList turns the list into null when no entry parsed,
            // so an empty list and a failed fetch end in the same alert.
            List<String> vehicleList = getCompletVehicleList();
            if (vehicleList == null || vehicleList.size() == 0) {
                alertFailure(ERR_VEHICLEJOBSFOUND);
            } else {
                loadSpinnerData(vehicleList);
            }
        }

        // Resets the state before doInBackground() runs
        @Override
        protected void onPreExecute() {
            isExecuted = false;
        }

        public ArrayList<String> getCompletVehicleList() {
            return isExecuted ? completVehicleList : null;
        }
    }

    @Override
    public void onLocationChanged(Location location) {

        // Called for each fix from the registered provider after registration in
        // setLocationManager.
        Log.i(TAG + "01", "onLocationChanged");
        // Every fix, the first one included, is weighed and shown at once.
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

    /**
     * Registers for updates again and redraws the kept fix.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG + "0111", "onStart");
        // locationManager is null only after onStop, so a restart takes this branch and keeps
        // latitude, longitude and accurary as they stood; the else branch runs on the first start
        // after onCreate.
        if (locationManager == null) {
            setLocationManager();
        } else {
            setLocationManager();
            // The restore follows setLocationManager, so on the first start the saved values
            // replace whatever the last-known lookup set (initially null coordinates and 10000 m);
            // the final updateGPSCoordinates call then keeps the held location again when it
            // reports accuracy.
            accurary = oldaccuracy;
            latitude = oldlatitude;
            longitude = oldlongitude;
        }
        updateGPSCoordinates();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG + "0112", "onStop");
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager = null;
            location = null;
            islocationFixed = false;
            // These saved values are read back only in onStart's else branch.
            oldaccuracy = accurary;
            oldlatitude = latitude;
            oldlongitude = longitude;
            isGPSEnabled = false;
        }
    }
}
