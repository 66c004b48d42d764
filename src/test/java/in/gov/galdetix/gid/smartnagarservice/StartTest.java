/*
 * Robolectric test that launches the app through its launcher intent with a fixed location already
 * set, then checks the home screen: its title, a drawer of six entries with Login fourth, and a
 * location status text that holds the given coordinate string.
 */
package in.gov.galdetix.gid.smartnagarservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensHomeWithDrawerButtonsAndLocation() {
        Intent launcher = AppRun.app().getPackageManager().getLaunchIntentForPackage(AppRun.app().getPackageName());
        assertNotNull(launcher);
        // The fix is set before the activity starts, so the status text read at the end can
        // already show it.
        AppRun.fix(AppRun.HOME_LAT, AppRun.HOME_LON, 12f);
        HomeActivity home = AppRun.start(HomeActivity.class, launcher);
        assertEquals("Smart Nagar Service", home.getTitle().toString());
        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        assertEquals(6, drawer.getAdapter().getCount());
        assertEquals("Login", ((HomeMenuList) drawer.getAdapter().getItem(3)).title);
        assertTrue(((TextView) home.findViewById(R.id.locationStatus)).getText().toString().contains("18.52040"));
    }
}
