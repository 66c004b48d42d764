/*
 * Shows a static screen built from the about layout under the acknowledgment title, with an up
 * arrow in the action bar; choosing any menu item, that arrow included, closes the screen.
 */
package in.gov.galdetix.gid.smartnagarservice;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

public class Acknowledgment extends ActionBarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setTitle(getResources().getString(R.string.title_activity_acknowledgment));
        setupDrawer();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        finish();
        return super.onOptionsItemSelected(item);
    }


    void setupDrawer() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

}
