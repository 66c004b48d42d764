/*
 * Checks that isOnline follows the active network as AppRun.online switches it, and that the
 * loopback address still counts as reachable while the device is offline.
 */
package in.gov.galdetix.gid.smartnagarservice;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkStatusTest {

    @Test
    public void onlineFollowsTheActiveNetworkAndThisMachineIsReachable() {
        NetworkStatus internet = NetworkStatus.getInstance(AppRun.app());
        AppRun.online(true);
        assertTrue(internet.isOnline());
        AppRun.online(false);
        assertFalse(internet.isOnline());
        assertTrue(internet.isReachableOverInternet("127.0.0.1"));
    }
}
