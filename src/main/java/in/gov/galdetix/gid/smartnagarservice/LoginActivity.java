/*
 * Drives the sign-up and OTP login screen for a user tied to one chosen city. onCreate restores
 * the stored user and city from the "LoginPrefs" preferences and builds the city-list and login
 * URLs. It then shows either a short login form, when the user is already signed in, or the full
 * sign-up form. Submitting posts name, mobile and email to the city's login endpoint with type 0;
 * on success an OTP dialog opens, and login() posts the code with type 1, where a 201 reply stores
 * the signed-in state and session and moves on to HomeActivity. Picking a city fetches a JSON
 * list, and a menu switches between English and Hindi by restarting the activity.
 */
package in.gov.galdetix.gid.smartnagarservice;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;

public class LoginActivity extends AppCompatActivity
{

    static String TAG = "LoginActivity";
    SharedPreferences prefs;
    Intent intent;
    /**
     * Starts empty and is rebuilt from userCityURL in onCreate, after every city choice and again
     * right before each OTP post, so it always points at the currently selected city's login
     * service.
     */
    String LOGIN_URL = "";
    /**
     * Overwritten in onCreate with the server_url and city_service resources plus the saved
     * language, so this initial value is only seen before onCreate runs.
     */
    String CITY_URL = "http://server.example/getCity.php";
    private TextView tvErrorMessage;

    private EditText etName;
    private EditText etMobile;
    private EditText etEmail;
    private EditText etCity;
    private TextView tvCreateAccount;


    private Button loginAndSignInButton;
    private Button signinDifferentCity;

    /**
     * Loaded from "UserSignedIn"; true selects the short login view. Tapping the second button in
     * that view, or choosing a different city, sets it back to false.
     */
    private boolean isUserSignedIn;
    /**
     * Set only after the type 0 submission succeeds and gates the OTP button in the sign-up view.
     * It lives only in memory, so a restarted activity always begins with it false.
     */
    private boolean isInformationSubmitted;
    private boolean isCreateAccountProcessActive;

    /**
     * userCity and userCityURL move together: the name is shown in etCity and sent with the terms
     * link, and the URL is the base for both the login and the terms requests.
     */
    private String userCity;
    private String userCityURL;
    boolean loginFlag;

    /**
     * First filled from preferences by getUserInfo, then overwritten by isInformationValid from
     * the text fields; those field values are what the sign-up and city-list requests send.
     */
    String userName;
    String userMobile;
    String userEmail;

    private Button selectCityButton;
    private NetworkStatus internet;

    /**
     * Replaced by a fresh dialog on every createOtpDialog call, so it always refers to the most
     * recent OTP dialog.
     */
    Dialog otpDialog;
    /**
     * Shared by the OTP, city and language dialogs; each dialog reassigns it when built, so it
     * holds the cancel button of whichever dialog was created last.
     */
    private Button cancelDialog;

    EditText etOtp;
    private Button sendOtp;

    /**
     * Blocks a second city-list request while one is pending; changeCity sets it and every
     * response path clears it.
     */
    private boolean isGettingCityListActive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // for language settings
        setLanguage();

        // Must run before the URLs are built, because LOGIN_URL is derived from the userCityURL
        // that this call loads.
        getUserInfo();
        String lang = PreferenceManager.getDefaultSharedPreferences(this).getString("LANG", "");
        // With LANG saved as "hi" this becomes server_url + city_service + "?lang=hi"; with no
        // saved language the query ends in "?lang=" with an empty value.
        CITY_URL = getResources().getString(R.string.server_url) +getResources().getString(R.string.city_service )+ "?lang=" + lang;
        LOGIN_URL = userCityURL + getResources().getString(R.string.login_service);
        Log.i(TAG+"102", LOGIN_URL);

        internet = NetworkStatus.getInstance(getBaseContext());
        // Sets the content view and binds the view fields; setupCreateAccount below writes into
        // those fields, so this order is required.
        initialiseView();
        setupCreateAccount();


    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Prefills the form from the stored user, then picks the view. Every stored string defaults to
     * an empty string in getUserInfo, so the isEmpty checks never see null. The name is only
     * prefilled when a stored email exists, while the mobile is always written, possibly as an
     * empty string.
     */
    void setupCreateAccount() {
        if (!userEmail.isEmpty()) {
            etName.setText(userName);
        }

        etMobile.setText(userMobile);

        if (!userEmail.isEmpty()) {
            etEmail.setText(userEmail);
        }

        // A stored signed-in flag gives the short login view; otherwise the full sign-up form is
        // shown.
        if (isUserSignedIn) {
            createLoginView();
        } else {
            createSignInView();
        }
    }

    /**
     * Login mode hides the name, email and terms rows but keeps them populated, because the submit
     * button still runs isInformationValid, which reads all three fields. The city is shown
     * without a chooser here; the user has to tap the second button, which switches to sign-up
     * mode, to change it.
     */
    private void createLoginView() {

        LinearLayout mViewGroup = (LinearLayout) findViewById(R.id.loName);
        mViewGroup.setVisibility(View.GONE);
        LinearLayout mViewGroup1 = (LinearLayout) findViewById(R.id.loEmail);
        mViewGroup1.setVisibility(View.GONE);

        LinearLayout mViewGroup2 = (LinearLayout) findViewById(R.id.lotermsandCondtions);
        mViewGroup2.setVisibility(View.GONE);

        // Asks for the keyboard when the window opens, and the focus listeners below show it again
        // for the mobile field and hide it when the read-only city field gains focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        showKeyBoard(etMobile);
        hideKeyBoard(etCity);

        etMobile.requestFocus();
        // false means no click listener is attached to the city field, so this view only displays
        // the current city.
        setupCity(false);

        tvCreateAccount.setText(R.string.login_activity_text_login);
        loginAndSignInButton.setText(R.string.login_activity_button_login);
        loginAndSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the same submission path as sign-up: a valid form posts the type 0
                // request, which leads to the OTP dialog on success.
                if (isInformationValid()) {
                    tvErrorMessage.setText("");
                    createSignInAccountInformation();
                } else {
                    tvErrorMessage.setText(
                            getResources().getString(R.string.message_recheck_information));
                }
            }
        });

        // In login mode the second button means "sign in for another city": it clears both flags
        // and rebuilds the sign-up form, which then hides this button because nothing has been
        // submitted yet.
        signinDifferentCity.setText(R.string.login_activity_button_signInDifferentCity);
        signinDifferentCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isUserSignedIn = false;
                isInformationSubmitted = false;
                createSignInView();
            }
        });
        signinDifferentCity.setVisibility(View.VISIBLE);
    }

    /**
     * Full sign-up form: all rows are visible, the city field opens the city chooser, and the
     * terms link is wired. Submission additionally requires the terms checkbox, and the second
     * button becomes the "enter OTP" button, shown only once a submission has succeeded.
     */
    private void createSignInView() {
        LinearLayout mViewGroup = (LinearLayout) findViewById(R.id.loName);
        mViewGroup.setVisibility(View.VISIBLE);
        LinearLayout mViewGroup1 = (LinearLayout) findViewById(R.id.loEmail);
        mViewGroup1.setVisibility(View.VISIBLE);
        LinearLayout mViewGroup2 = (LinearLayout) findViewById(R.id.lotermsandCondtions);
        mViewGroup2.setVisibility(View.VISIBLE);


        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        showKeyBoard(etMobile);
        showKeyBoard(etName);
        hideKeyBoard(etCity);
        // With no stored mobile the user is treated as new and starts at the name field; otherwise
        // the cursor goes to the mobile field.
        if (userMobile.isEmpty()) {
            etName.requestFocus();
        } else {
            etMobile.requestFocus();
        }

        setupCity(true);
        setupTermsAndCondition();


        tvCreateAccount.setText(R.string.login_activity_text_create_account);
        loginAndSignInButton.setText(R.string.login_activity_button_sign_in);

        loginAndSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(isInformationValid()) {
                    tvErrorMessage.setText("");
                    // The checkbox is looked up on each tap, so its current state decides; an
                    // unchecked box shows the terms message and sends nothing.
                    CheckBox cbTermsAndConditions=(CheckBox)findViewById(R.id.cbTermsAndConditions);
                    if(cbTermsAndConditions.isChecked()) {
                        createSignInAccountInformation();
                    }
                    else{
                        tvErrorMessage.setText(R.string.termsAndCondtionIsNotAccepted);
                    }

                } else {
                    tvErrorMessage.setText(
                            getResources().getString(R.string.message_recheck_information));
                }
            }
        });


        // Relabelled so the same button reopens the OTP dialog; before any successful submission
        // it only shows a toast asking the user to create the account first.
        signinDifferentCity.setText(R.string.login_activity_button_enter_otp);
        signinDifferentCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                if(!isInformationSubmitted){

                    Toast.makeText(getApplication(), R.string.toast_message_create_account_first,Toast.LENGTH_LONG)
                            .show();

                }
                else{
                    createOtpDialog();
                }



            }
        });

        // Hidden until a submission succeeds; createSignInAccountInformation and resetDetails make
        // it visible again.
        if (!isInformationSubmitted) {
            signinDifferentCity.setVisibility(View.GONE);
        }
    }


    /**
     * Installs a focus listener that hides the keyboard whenever the given field gains focus. Any
     * focus listener set earlier on that field is replaced, so the last call for a field decides
     * its behaviour.
     */
    private void hideKeyBoard(final EditText textinput){
        View.OnFocusChangeListener focusShowKeyBoard = new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {

                    InputMethodManager imm = (InputMethodManager) LoginActivity.this.getSystemService(INPUT_METHOD_SERVICE);

                    if (imm != null) {
                        // HIDE_IMPLICIT_ONLY together with HIDE_NOT_ALWAYS limits the request to
                        // keyboards that were not explicitly forced open.
                        imm.hideSoftInputFromWindow(v.getWindowToken(),
                                InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS);
                    }

                }
            }
        };

        textinput.setOnFocusChangeListener(focusShowKeyBoard);
    }
    /**
     * Counterpart of hideKeyBoard: the installed listener asks for the keyboard with SHOW_IMPLICIT
     * each time the field gains focus, and it also replaces any earlier focus listener on that
     * field.
     */
    private void showKeyBoard(final EditText textinput){
        View.OnFocusChangeListener focusShowKeyBoard = new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {

                    InputMethodManager imm = (InputMethodManager) LoginActivity.this.getSystemService(INPUT_METHOD_SERVICE);

                    if (imm != null) {
                        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                    }

                }
            }
        };

        textinput.setOnFocusChangeListener(focusShowKeyBoard);
    }

    /**
     * The null check lets a layout without the terms text view skip this setup.
     */
    private void setupTermsAndCondition() {

       TextView mLink = (TextView) findViewById(R.id.tvtermandcondtions);

        if(mLink != null){

            mLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Built on each tap, for the city chosen by then.
                    final String foundLink = userCityURL+getString(R.string.termandcondition_service)+"&city="+userCity;
                    // ACTION_VIEW hands the built link to whatever app on the device handles it,
                    // usually a browser.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(foundLink));
                    startActivity(browserIntent);
                }
            });
        }
    }

    /**
     * Writes the current city into etCity. setKeyListener(null) blocks typing, so the field can
     * only change through the chooser, and that chooser is attached only when withPop is true. A
     * click listener set by an earlier call stays on the field.
     */
    void setupCity( boolean  withPop) {

        Log.i(TAG+"02", "2 "+userCity+" "+userCityURL);
        etCity.setText(userCity);
        etCity.setEnabled(true);
        if(withPop) {
            etCity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeCity();
                }
            });
        }

        etCity.setKeyListener(null);


    }



    /**
     * Reads everything from the private "LoginPrefs" file. When nothing is stored the city
     * defaults to "HomeCity" with the generic server_url as its base, the user is not signed in,
     * and the user fields are empty strings.
     */
    void getUserInfo()
    {
        SharedPreferences prefs = getApplicationContext()
                .getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);

        userCity = prefs.getString("userCity", "HomeCity");
        userCityURL=prefs.getString("userCityURL", getResources().getString(R.string.server_url));
        loginFlag = prefs.getBoolean("LoginKey", false);

        isUserSignedIn = prefs.getBoolean("UserSignedIn", false);

        userName = prefs.getString("UserName", "");
        userMobile = prefs.getString("UserMobile", "");
        userEmail = prefs.getString("UserEmail", "");


    }

    /**
     * Sets the layout and caches the views used across the class; it must run before any method
     * that touches those fields.
     */
    void initialiseView()
    {
        setContentView(R.layout.activity_login);
        setTitle(getResources().getString(R.string.title_activity_login));

        tvErrorMessage = (TextView) findViewById(R.id.tvErrorMessage);
        tvCreateAccount = (TextView) findViewById(R.id.tvCreateAccount);

        etName = (EditText) findViewById(R.id.etName);
        etMobile = (EditText) findViewById(R.id.etMobile);
        etEmail = (EditText) findViewById(R.id.etEmail);
        etCity = (EditText) findViewById(R.id.etCity);

        loginAndSignInButton = (Button) findViewById(R.id.loginAndSignInButton);
        signinDifferentCity = (Button) findViewById(R.id.signinDifferentCity);


    }

    /**
     * Builds a new OTP dialog on each call. Send runs login() and then dismisses the dialog right
     * away, so even a rejected short code closes it and the user reopens it with the OTP button.
     * Cancel calls resetDetails so the form can be edited and resubmitted.
     */
    void createOtpDialog(){

        otpDialog = new Dialog(this);
        otpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        otpDialog.setContentView(R.layout.dialog_otp);
        otpDialog.setCancelable(true);


        etOtp = (EditText) otpDialog.findViewById(R.id.etOtp);
        sendOtp =(Button)otpDialog.findViewById(R.id.sentOTp);

        sendOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
                otpDialog.dismiss();

            }
        });


        cancelDialog = (Button)otpDialog.findViewById(R.id.cancelDialog);

        cancelDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetDetails();
                otpDialog.dismiss();
            }
        });

        otpDialog.show();




    }

    /**
     * Unlocks the fields that a successful submission disabled and relabels the main button as
     * resubmit. In sign-up mode it also shows the OTP button so the dialog can be reopened.
     */
    private void resetDetails() {
        loginAndSignInButton.setText(getString(R.string.button_resubmit));

        etName.setEnabled(true);
        etEmail.setEnabled(true);
        etMobile.setEnabled(true);
        loginAndSignInButton.setEnabled(true);
        if (!isUserSignedIn) {
            signinDifferentCity.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Swaps one URLSpan for a ClickableSpan covering the same range with the same flags. Start,
     * end and flags are read and the new span is set before the old one is removed, because a
     * removed span no longer reports its position.
     */
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span)
    {
        int start =  strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags =  strBuilder.getSpanFlags(span);
        ClickableSpan myActivityLauncher = new ClickableSpan() {
            @Override
            public void onClick(View view) {
            }
        };
        strBuilder.setSpan(myActivityLauncher, start, end, flags);
        strBuilder.removeSpan(span);
    }

    /**
     * Parses the HTML, rewrites every URLSpan through makeLinkClickable, and sets
     * LinkMovementMethod, which is what lets the clickable spans in a TextView receive taps.
     */
    protected void setTextViewHTML(TextView text, String html)
    {
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for(URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        text.setText(strBuilder);
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }


    /**
     * Verifies the OTP typed in the dialog. A code shorter than six characters is rejected
     * locally: "12345" shows the invalid-OTP toast and sends nothing, while "123456" goes on to
     * the request. The mobile number comes from preferences, where the successful submission
     * stored it, rather than from the edit field.
     */
    private void login(){

        final String s= etOtp.getText().toString();
        if(s.length() <6){
            Toast.makeText(this,getResources().getString(R.string.toast_invalid_otp) ,Toast.LENGTH_LONG).show();
        }else {

            final SharedPreferences prefs = getApplicationContext()
                    .getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);
            userMobile = prefs.getString("UserMobile", "");
            // The last stored session id, or "NewSession" when none is stored, is sent as
            // mysession with the OTP.
            final String userSession = prefs.getString(getString(R.string.USER_SESSION), "NewSession");

            // With no stored mobile, meaning nothing was submitted yet, the method returns without
            // a request or a message.
            if (userMobile != null && !userMobile.equals("")) {

                final RequestParams requestParams = new RequestParams();
                requestParams.put("mob", userMobile);
                requestParams.put("otp", s);
                // type "1" marks this as the OTP check, while the sign-up post to the same
                // endpoint uses type "0".
                requestParams.put("type", "1");
                requestParams.put("lang",getLanguage());
                requestParams.put("mysession",userSession);
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

                progressDialog.setMessage(getResources().getString(R.string.message_verifying));

                progressDialog.show();
                Log.i(TAG+"365", LOGIN_URL);
                // Rebuilt here so that a city chosen after onCreate is the one whose endpoint
                // checks the code.
                LOGIN_URL = userCityURL + getResources().getString(R.string.login_service);
                new AsyncHttpClient().post(LOGIN_URL, requestParams, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                        progressDialog.dismiss();

                        // Success codes are split three ways: 201 means the code was accepted, 200
                        // means it was wrong, and any other success code only asks the user to try
                        // again.
                        if (statusCode == 201) {
                            Toast.makeText(LoginActivity.this, getResources().getString(R.string.toast_verification_success), Toast.LENGTH_LONG).show();

                            SharedPreferences.Editor editor = prefs.edit();

                            // These keys are what getUserInfo reads on the next launch, so a
                            // stored UserSignedIn of true opens the short login view and the
                            // stored city becomes the default.
                            editor.putBoolean("LoginKey", true);
                            editor.putBoolean("UserSignedIn", true);


                            editor.putString("userCityURL", userCityURL);
                            editor.putString("userCity", userCity)
                                    .commit();

                            editor.apply();
                            editor.commit();


                            Log.i(TAG+"379", "AsyncHttpClient()).post");
                            // Save existing session id
                            if (response != null && response.length > 0) {
                                prefs.edit().putString(getString(R.string.USER_SESSION), new String(response)).commit();
                            }


                            // The dialog cannot be cancelled, so the only way on is the button. It
                            // opens HomeActivity with FLAG_ACTIVITY_CLEAR_TOP and finishes this
                            // screen, so back does not return to login.
                            new AlertDialog.Builder(LoginActivity.this)
                                    .setTitle(
                                            getResources().getString(R.string.dialogue_login_success))
                                    .setCancelable(false)
                                    .setPositiveButton(
                                            getResources().getString(R.string.button_start_now),
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(
                                                        DialogInterface dialoginterface, int i) {

                                                    Intent intent = new Intent(
                                                            LoginActivity.this,
                                                            HomeActivity.class);
                                                    intent.setFlags(
                                                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    startActivity(intent);
                                                    finish();
                                                }
                                            }).create().show();




                        }else if(statusCode == 200) {

                            // A wrong code unlocks the form so the user can resubmit or reopen the
                            // OTP dialog.
                            resetDetails();
                            Toast.makeText(LoginActivity.this, getResources().getString(R.string.dialogue_login_failed)
                                    + getResources().getString(R.string.message_wrong_otp),Toast.LENGTH_LONG).show();
                            new AlertDialog.Builder(LoginActivity.this);

                        }else {
                            Toast.makeText(LoginActivity.this, getResources().getString(R.string.toast_try_again),Toast.LENGTH_LONG).show();
                        }


                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                        // Transport and HTTP errors close the spinner, show the general retry
                        // message, and pick a toast for 404, for 500, or for any other code, which
                        // is appended to the message.
                        progressDialog.dismiss();

                        tvErrorMessage.setText(getResources()
                                .getString(R.string.message_processed_failed_try_again));

                        if (statusCode == 404) {
                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(R.string.toast_resources_notfound),
                                    Toast.LENGTH_LONG).show();

                        } else if (statusCode == 500) {
                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(R.string.toast_server_side_error),
                                    Toast.LENGTH_LONG).show();

                        } else {
                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(R.string.toast_common_error) + statusCode,
                                    Toast.LENGTH_LONG).show();
                        }


                    }
                });

            }
        }


    }

    /**
     * Returns the saved LANG value, or the current configuration's language code, such as "en",
     * when none is saved; it is sent as lang with the OTP and city-list requests.
     */
    String getLanguage() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        Configuration config = getBaseContext().getResources().getConfiguration();
        String lang = settings.getString("LANG", "");
        if ("".equals(lang))
        {
            lang= config.locale.getLanguage();
        }
        return lang;
    }

    private boolean isValidMail(String email) {

        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private boolean isValidMobile(String phone) {
        // Patterns.PHONE accepts many number shapes, so isInformationValid also requires exactly
        // ten characters.
        return android.util.Patterns.PHONE.matcher(phone).matches();
    }

    /**
     * Copies the three fields into userName, userMobile and userEmail, which the requests then
     * send. It checks name, then mobile, then email, and only the first failure shows a toast. For
     * example "987654321" fails the ten-character rule and "+919876543210" fails it at thirteen,
     * so the email is not checked in either case.
     */
    boolean isInformationValid() {

        boolean flag = true;
        userMobile = etMobile.getText().toString();
        userEmail = etEmail.getText().toString();
        userName = etName.getText().toString();


            if (userName == null || userName.isEmpty()) {
                Toast.makeText(getApplicationContext(),
                        R.string.toast_login_please_enter_name, Toast.LENGTH_SHORT).show();
                flag = false;

        }else if (userMobile==null || !isValidMobile(userMobile) || userMobile.length() != 10) {
            Toast.makeText(getApplicationContext(),
                    R.string.toast_login_not_a_valid_Mobile_Number, Toast.LENGTH_SHORT).show();
            flag = false;
        } else if(userEmail==null || userEmail.isEmpty() || !(isValidMail(userEmail))){

                Toast.makeText(getApplicationContext(),
                        R.string.toast_login_please_enter_valid_email, Toast.LENGTH_SHORT)
                        .show();
                flag = false;

        }
            return flag;
    }


    /**
     * Posts name, mobile and email with key GET_VERIFIED and type "0" to the city's login
     * endpoint. The spinner text depends on whether this is a login or a new account. Success
     * stores the user, locks the form and opens the OTP dialog; failure unlocks the button and
     * reports the status.
     */
    void createSignInAccountInformation() {

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        if (isUserSignedIn) {
            progressDialog.setMessage(
                    getResources().getString(R.string.message_login_account));
        } else {
            progressDialog.setMessage(
                    getResources().getString(R.string.message_creating_account));
        }
        progressDialog.show();
        RequestParams requestParams = new RequestParams();
        requestParams.put("name", userName);
        requestParams.put("mob", userMobile);
        requestParams.put("email", userEmail);
        requestParams.put("key","GET_VERIFIED");
        requestParams.put("type", "0");

        Log.i(TAG+"44", LOGIN_URL );
        new AsyncHttpClient().post(LOGIN_URL, requestParams,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            // Set here because the dialog reference is always non-null; this flag
                            // unlocks the OTP button in sign-up mode.
                            isInformationSubmitted = true;
                        }

                        Toast.makeText(LoginActivity.this,
                                getResources().getString(
                                        R.string.toast_information_submitted),
                                Toast.LENGTH_LONG).show();


                        // create user login shared preferences
                        SharedPreferences prefs = getApplicationContext()
                                .getSharedPreferences("LoginPrefs",
                                        Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("UserName", userName);
                        // The mobile stored here is the one login() later sends with the OTP, so
                        // the code is always checked against the number that was actually
                        // submitted.
                        editor.putString("UserMobile", userMobile);
                        editor.putString("UserEmail", userEmail);
                        // TotalSubmission is reset to zero with each successful account
                        // submission.
                        editor.putInt("TotalSubmission", 0);
                        editor.apply();



                        // The fields stay locked while the OTP is pending so the stored values
                        // match what was sent; resetDetails unlocks them.
                        etName.setEnabled(false);
                        etEmail.setEnabled(false);
                        etMobile.setEnabled(false);
                        createOtpDialog();

                        loginAndSignInButton.setText(getString(R.string.button_resubmit));

                        if (isInformationSubmitted) {
                            signinDifferentCity.setVisibility(View.VISIBLE);
                        }


                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            loginAndSignInButton.setEnabled(true);
                            loginAndSignInButton
                                    .setText(getString(R.string.button_resubmit));
                        }

                        tvErrorMessage.setText(getResources()
                                .getString(R.string.message_processed_failed_try_again));

                        if (statusCode == 404) {
                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(
                                            R.string.toast_resources_notfound),
                                    Toast.LENGTH_LONG).show();

                        } else if (statusCode == 500) {
                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(
                                            R.string.toast_server_side_error),
                                    Toast.LENGTH_LONG).show();

                        } else {
                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(
                                            R.string.toast_common_error)
                                            + statusCode, Toast.LENGTH_LONG)
                                    .show();
                        }

                    }

                });

    }


    /**
     * Fills the spinner with the map's city names in HashMap iteration order, not the order the
     * server sent. Confirming sets userCity, takes its URL from the map and rebuilds LOGIN_URL.
     * Only a city that differs from the stored one is persisted, and that also clears the stored
     * and in-memory sign-in flags, so the user must submit and verify again for the new city.
     */
    public void showchangeCityDialog(final HashMap cityHash) {

        final Dialog dialogBuilder = new Dialog(this);
        dialogBuilder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogBuilder.setContentView(R.layout.dialogue_change_city);
        dialogBuilder.setCancelable(true);
        final Spinner spinnercity = (Spinner) dialogBuilder.findViewById(R.id.spinnercity);

        ArrayList<String> spinnerCityList = new ArrayList<String>();


        Iterator<String> keySetIterator = cityHash.keySet().iterator();

        while (keySetIterator.hasNext()) {
            String key = keySetIterator.next();
            spinnerCityList.add(key);

        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                R.layout.city_spinner_item, spinnerCityList);
        dataAdapter.setDropDownViewResource(R.layout.city_spinner_item);
        spinnercity.setAdapter(dataAdapter);


        Button changeCity = (Button) dialogBuilder
                .findViewById(R.id.changeCity);
        changeCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                final String city = spinnercity.getSelectedItem().toString();

                userCity = city;
                // The map value is the "homeurl" string the server returned for that city name,
                // and it becomes the base for the login and terms endpoints.
                userCityURL = cityHash.get(userCity).toString();
                LOGIN_URL = userCityURL + getResources().getString(R.string.login_service);

                Log.i(TAG+"02", "2"+userCity+" "+userCityURL);
                etCity.setText(userCity);
                final SharedPreferences prefs = getApplicationContext()
                        .getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);

               // The login belongs to the stored city: only another city resets it.
               if(!city.equals(prefs.getString("userCity", "")))
               {

                   SharedPreferences.Editor editor = prefs.edit();

                   editor.putString("userCityURL", userCityURL);
                   editor.putString("userCity", userCity);
                   editor.putBoolean("LoginKey", false);
                   editor.putBoolean("UserSignedIn", false);
                   isInformationSubmitted=false;
                   isUserSignedIn=false;
                   editor.apply();
               }




                dialogBuilder.dismiss();

                // The main button is re-enabled so the user can submit against the newly chosen
                // city.
                loginAndSignInButton.setEnabled(true);
            }

        });

        cancelDialog = (Button) dialogBuilder
                .findViewById(R.id.cancelchangeCityDialog);
        cancelDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialogBuilder.dismiss();

            }
        });


        dialogBuilder.show();

    }

    /**
     * Fetches the city list only when NetworkStatus reports a connection, and only if no fetch is
     * already pending. Without a connection it shows the no-connectivity toast instead.
     */
    void  changeCity(){
        Log.i(TAG+"98", "changeCity()");

        if (internet.isOnline()) {
            if (!isGettingCityListActive) {

                final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(
                    getResources().getString(R.string.message_getting_city_list));
            progressDialog.show();
           isGettingCityListActive = true;
            RequestParams requestParams = new RequestParams();
            requestParams.put("name", userName);
            requestParams.put("mob", userMobile);
            requestParams.put("email", userEmail);
            requestParams.put("lang", getLanguage());
            requestParams.put("type", "0");

            AsyncHttpClient client = new AsyncHttpClient();
            // Lets the client retry a failed request up to two times before onFailure runs.
            client.setMaxRetriesAndTimeout(2, 10);

            client.post(CITY_URL, requestParams,
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            try {
                                String jsonresponse = new String(responseBody);
                                Log.i(TAG + "45", jsonresponse);

                                // The body is parsed before the status is checked. A body that is
                                // not a JSON array jumps to the outer catch, which closes the
                                // spinner and shows the common error with the status code.
                                JSONArray jsonArray = new JSONArray(jsonresponse);



                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                isGettingCityListActive = false;
                            }

                            if (statusCode == 200) {


                                String citykey;
                                String cityurl;
                                final HashMap<String,String> cityHash=new HashMap<>();
                                // Each element must be an object with "city" and "homeurl"
                                // strings. An element missing either is logged and skipped, and a
                                // repeated city name keeps the URL of its last occurrence.
                                for(int i2=0; i2<jsonArray.length(); i2++) {
                                    try {
                                        citykey = jsonArray.getJSONObject(i2).getString("city");
                                        cityurl = jsonArray.getJSONObject(i2).getString("homeurl");
                                        cityHash.put(citykey,cityurl);

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }

                                // The chooser opens only for a 200 reply; an empty array still
                                // opens it, just with no entries.
                                showchangeCityDialog(cityHash);



                            } else {

                                Toast.makeText(getApplicationContext(),
                                        getResources().getString(
                                                R.string.toast_common_error)
                                                + statusCode, Toast.LENGTH_LONG)
                                        .show();
                            }





                        } catch (JSONException e) {
                            e.printStackTrace();

                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                isGettingCityListActive = false;

                            }

                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(
                                            R.string.toast_common_error)
                                            + statusCode, Toast.LENGTH_LONG)
                                    .show();


                        }



                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              byte[] responseBody, Throwable error) {

                            if (progressDialog != null) {

                                progressDialog.dismiss();
                            }
                            // Cleared outside the null check so a failed fetch always allows
                            // another attempt.
                            isGettingCityListActive = false;

                            tvErrorMessage.setText(getResources()
                                    .getString(R.string.message_processed_failed_try_again));
                            if (statusCode == 404) {


                                Toast.makeText(getApplicationContext(),
                                        getResources().getString(
                                                R.string.toast_resources_notfound),
                                        Toast.LENGTH_LONG).show();

                            } else if (statusCode == 500) {

                                Toast.makeText(
                                        getApplicationContext(),
                                        getResources()
                                                .getString(R.string.toast_server_side_error),
                                        Toast.LENGTH_LONG).show();

                            } else {

                                Toast.makeText(getApplicationContext(),
                                        getResources().getString(R.string.toast_common_error)
                                                + statusCode, Toast.LENGTH_LONG).show();

                            }

                        }


                    });


        }

        }else{

            Toast.makeText(getApplicationContext(),getResources().getString(R.string.toast_no_connectivty) ,Toast.LENGTH_LONG).show();
        }




    }
    /**
     * The change-language item opens the language dialog and reports the event as handled; every
     * other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        boolean check;
        switch (id) {
            case R.id.action_change_language:
                showChangeLangDialog();
                check = true;
                break;


            default:
                // Any other item is left to the super class
                check = super.onOptionsItemSelected(item);
        }
        return check;
    }
    /**
     * Spinner position 0 saves "en", position 1 saves "hi", and any other position falls back to
     * "en". The value is written with commit() before setLangRecreate, so the restarted activity's
     * setLanguage already sees it.
     */
    public void showChangeLangDialog(){
        final Dialog dialogBuilder = new Dialog(this);
        dialogBuilder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogBuilder.setContentView(R.layout.dialog_change_language);
        dialogBuilder.setCancelable(true);


        final Spinner spinnerlanguages= (Spinner) dialogBuilder.findViewById(R.id.spinnerlanguage);

        Button changeLanguage = (Button) dialogBuilder
                .findViewById(R.id.changeLanguage);
        changeLanguage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {


                int langpos=spinnerlanguages.getSelectedItemPosition();
                switch (langpos) {
                    case 0:

                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("LANG","en").commit();
                        setLangRecreate("en");

                        break;
                    case 1:

                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("LANG","hi").commit();
                        setLangRecreate("hi");

                        break;

                    default:
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("LANG","en").commit();
                        setLangRecreate("en");
                        break;


                }
                dialogBuilder.dismiss();
            }

        });

        cancelDialog = (Button) dialogBuilder
                .findViewById(R.id.cancelLanguageDialog);
        cancelDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogBuilder.dismiss();
            }
        });


        dialogBuilder.show();
    }
    /**
     * Acts only when the chosen code differs from the current configuration language. It then sets
     * the default Locale, updates the resources, starts a new LoginActivity and finishes this one
     * so every string reloads. For example, switching from "en" to "hi" restarts the screen, while
     * choosing "en" again only logs.
     */
    public void setLangRecreate(String langval) {

        Configuration config = getBaseContext().getResources().getConfiguration();
        if (! config.locale.getLanguage().equals(langval))
        {
            Log.i(TAG+"88", langval);
            Locale locale = new Locale(langval);
            Locale.setDefault(locale);
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());


                Intent intent = new Intent(LoginActivity.this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
                finish();


        }

        Log.i(TAG+"99", langval);

    }
    @Override
    protected void onResume() {
        super.onResume();


    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_login, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }
    /**
     * Applies the saved LANG before any layout is inflated so resources load in that language. An
     * empty value keeps the device locale, and a value that already matches skips the update.
     */
    void setLanguage() {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        Configuration config = getBaseContext().getResources().getConfiguration();
        String lang = settings.getString("LANG", "");
        if (! "".equals(lang) && ! config.locale.getLanguage().equals(lang))
        {
            Locale locale = new Locale(lang);
            Locale.setDefault(locale);
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }
    }


}
