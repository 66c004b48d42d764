/*
 * Shows the help layout under the help title, with an up arrow in the action bar.
 */
package in.gov.galdetix.gid.smartnagarservice;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

public class HelpActivity extends ActionBarActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        setTitle(getResources().getString(R.string.title_activity_help));
        setupDrawer();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

            // Any selected item, the up arrow included, finishes the activity and closes this
            // screen.
            finish();
        return super.onOptionsItemSelected(item);
    }

    void setupDrawer() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
