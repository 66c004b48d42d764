/*
 * Shows the signed-in user's name, email and mobile number from the LoginPrefs preferences, with
 * an up arrow that closes the screen. onCreate loads the preferences before initialiseView reads
 * them. A sign-out button is hidden; its handler clears the login flag, blanks the fields and
 * returns to HomeActivity.
 */
package in.gov.galdetix.gid.smartnagarservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

//Display User Name Email Id and Mobile Number
public class MyAccount extends ActionBarActivity {
    SharedPreferences prefs;
    Button logoutButton;
    SharedPreferences.Editor editor;
    TextView tvName, tvEmail, tvMobile, tvTotal;
    // Initializing the view
    void initialiseView() {
        tvName = (TextView) findViewById(R.id.tvName);
        // Each missing key falls back to placeholder text such as Invalid User instead of leaving
        // the field empty.
        tvName.setText(prefs.getString("UserName", "Invalid User"));

        tvEmail = (TextView) findViewById(R.id.tvEmail);
        tvEmail.setText(prefs.getString("UserEmail", "Invalid Email"));

        tvMobile = (TextView) findViewById(R.id.tvMobile);
        tvMobile.setText(prefs.getString("UserMobile", "Invalid Mobile"));
        // Sign out button
        logoutButton = (Button) findViewById(R.id.logoutButton);
        // Hiding the button
        logoutButton.setVisibility(View.INVISIBLE);

        //Signing out and starting Home page
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting LoginKey to false is what signs the user out; apply writes it in the
                // background without blocking the click.
                editor = prefs.edit();
                editor.putBoolean("LoginKey", false);
                editor.apply();
                tvEmail.setText("");
                tvName.setText("");
                tvMobile.setText("");
                tvTotal.setText("");
                //Displaying this toast to inform user
                Toast.makeText(MyAccount.this, "Logging Out...",Toast.LENGTH_LONG).show();
                Intent intent = new Intent(MyAccount.this, HomeActivity.class);
                // CLEAR_TOP closes any activities above an existing HomeActivity in the task, so
                // pressing back from the home page does not return here.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();

            }
        });
    }
    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myaccount);
        prefs = getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);
        initialiseView();
        setupDrawer();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Every menu item, including the up arrow enabled in setupDrawer, closes this screen
        // before the default handling runs.
        Log.i("MY ","onOptionsItemSelected");
        finish();
        return super.onOptionsItemSelected(item);

    }
    void setupDrawer(){
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
