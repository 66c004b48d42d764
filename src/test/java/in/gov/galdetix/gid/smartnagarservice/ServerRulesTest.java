package in.gov.galdetix.gid.smartnagarservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;


/** The server stand-in's status moves that the take and upload jobs rest on. */
public class ServerRulesTest {
    @Rule
    public final AppRun.Server server = new AppRun.Server();

    String status(String id) throws Exception {
        for (String s : new String[]{"0", "1", "2", "3"}) {
            if (AppRun.get(server.getBase() + "nearby.php?distance=100000&lat=18.52&lon=73.85&status=" + s).contains("\"id\":\"" + id + "\"")) return s;
        }
        return null;
    }

    @Test
    public void workThatCouldNotBeDoneKeepsTheStatusAndAStaleStatusIsRefused() throws Exception {
        String upload = server.getBase() + "status.php";
        String picture = "image=%2F9j%2F&namefile=a&latitude=1&longitude=2&mobile=1&time=20261216&accuracy=5&caption=c";
        assertEquals(200, AppRun.post(upload, picture + "&id=104&status_code=1&job_status=2"));
        assertEquals("1", status("104"));
        assertEquals(409, AppRun.post(upload, picture + "&id=104&status_code=2&job_status=1"));
        assertEquals(200, AppRun.post(upload, picture + "&id=104&status_code=1&job_status=1"));
        assertEquals("2", status("104"));
        assertEquals(404, AppRun.post(upload, picture + "&id=999&status_code=1&job_status=1"));
        String near = AppRun.get(server.getBase() + "nearby.php?distance=10&lat=18.52050&lon=73.85680&status=0");
        assertTrue(near.contains("\"101\"") && !near.contains("\"102\""));
    }
}
