/*
 * Parses a route response whose top-level array holds a jobs object at index 0, image records at
 * index 1 and bin records at index 2. After getJsonFromUrl stores the body, setRouteNodes reads
 * the jobs object's path into a start point, a destination and a list of waypoints, which the
 * getters expose. The inherited getImageNodeFromJson and the overridden getBinNodeFromJson read
 * the other two elements. Unlike the parent, fetching here leaves the success and authorisation
 * flags untouched.
 */
package in.gov.galdetix.gid.smartnagarservice;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONRouteParser extends JSONParser {
    static final String TAG = "JSONRouteParser";

    public LatLng getDest() {
        return Dest;
    }

    public LatLng getInitial() {
        return Initial;
    }

    public List<LatLng> getWayPoints() {
        return Points;
    }

    LatLng Dest;
    LatLng Initial;
    ArrayList<LatLng> Points;
    List<List<LatLng>> routes = null;



    /**
     * Set only when a start point is parsed from the path.
     */
    boolean isJobsNodeExists;
    /**
     * For example, the path ["12.9,77.5","13.0,77.6","12.95,77.55;12.97,77.58"] gives Initial
     * (12.9, 77.5), Dest (13.0, 77.6) and two waypoints. Malformed coordinates raise
     * NumberFormatException or ArrayIndexOutOfBoundsException, and neither is caught here. A JSON
     * error stops parsing at that point and keeps the values already set.
     */
    public void setRouteNodes() {

        String s=extractJobsNodeJson();
        // extractJobsNodeJson always wraps its result in brackets, so this check passes even when
        // extraction failed. That case yields "[]", and get(0) below throws the JSONException that
        // is caught.
        if(!s.isEmpty()) {


            try {
                JSONArray JArray =new JSONArray(s);


                // Only the first jobs object is read.
                JSONObject JObject=(JSONObject)JArray.get(0);


                String SArray= JObject.getString("path");


                JSONArray JPath =new JSONArray(SArray);

                // Index 0 is the start, index 1 the destination and index 2 the
                // semicolon-separated waypoints; each point is written as latitude,longitude.
                String Initialtemp=JPath.getString(0);

                if(Initialtemp!=null&&!Initialtemp.isEmpty()) {
                    String []latlong = Initialtemp.split(",");
                    Initial = new LatLng(Double.parseDouble(latlong[0]), Double.parseDouble(latlong[1]));
                    isJobsNodeExists = true;
                }




                String Desttemp=JPath.getString(1);
                if(Desttemp!=null&&!Desttemp.isEmpty()) {
                    String[] latlong = Desttemp.split(",");
                    Dest = new LatLng(Double.parseDouble(latlong[0]), Double.parseDouble(latlong[1]));
                }

                String Way=JPath.getString(2);
                if(Way!=null&&!Way.isEmpty())
                {
                    // Points is created only here, so getWayPoints returns null when no waypoint
                    // string was read.
                    Points=new ArrayList<>();

                    String[] temppoints=Way.split(";");
                    for(int j=0;j<temppoints.length;j++)
                    {

                        String[] latlon=temppoints[j].split(",");

                        LatLng lattemp= new LatLng(Double.parseDouble(latlon[0]), Double.parseDouble(latlon[1]));
                        Points.add(lattemp);
                        // at most eight waypoints are kept
                        if(j==7)
                            break;
                    }
                }



            } catch (JSONException e) {
                e.printStackTrace();
            }



        }

    }

    boolean isImageNodeAvailable;

    /**
     * Resets the route and bin strings. binNodeJson here is this class's own field, which hides
     * the parent's field of the same name.
     */
    public JSONRouteParser() {
        super();
        routeNodeJson = "[]";
        binNodeJson = "[]";
        isImageNodeAvailable = false;
        isJobsNodeExists=false;

    }

    String routeNodeJson;
    String binNodeJson;

    /**
     * Performs the same download as the parent, but a null completeJson is first reset to "[]" and
     * no status flags are changed.
     */
    @Override
    public String getJsonFromUrl(String url) {

        if (completeJson == null) {
            completeJson = "[]";
        }
        StringBuilder builder = new StringBuilder();

        HttpClient client = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(url);

        try {
            HttpResponse response = client.execute(httpGet);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if (statusCode == 200) {
                HttpEntity entity = response.getEntity();
                inputStream = entity.getContent();

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                completeJson = builder.toString();
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return completeJson;
    }

    /**
     * Wraps element 0 in brackets, so {"path":"..."} becomes [{"path":"..."}]. If element 0 is
     * missing, the result is "[]".
     */
    String extractJobsNodeJson() {

        String routeNodeElement = "";
        try {
            if (completeJson != null) {
                routeNodeElement = new JSONArray(completeJson).get(0).toString();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        routeNodeJson = "[" + routeNodeElement + "]";

        return routeNodeJson;
    }

    @Override
    String extractImageNodeJson() {
        JSONArray JcompleteJson = new JSONArray();
        try {
            if (completeJson != null) {
                JcompleteJson = (JSONArray) new JSONArray(completeJson).get(1);
                if (JcompleteJson.length() != 0) {
                    isImageNodeAvailable = true;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        imageNodeJson = JcompleteJson.toString();
        return imageNodeJson;
    }

    @Override
    String extractBinNodeJson() {
        String binNodeElement = "";
        JSONArray JcompleteJson = new JSONArray();
        try {
            if (completeJson != null) {
                JcompleteJson = (JSONArray) new JSONArray(completeJson).get(2);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        binNodeJson = JcompleteJson.toString();
        return binNodeJson;
    }


    @Override
    public ArrayList<BinNode> getBinNodeFromJson() {

        ArrayList<BinNode> binNodes=null;
        binNodeJson = extractBinNodeJson();
        try {
            mainArray = new JSONArray(binNodeJson);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        if (mainArray.length() != 0) {
            binNodes=new ArrayList<>();
            for (int i = 0; i < mainArray.length(); i++) {
                try {
                    jsonObject = mainArray.getJSONObject(i);
                    binNodes.add(new BinNode(jsonObject.getString("did"), jsonObject.getString("area"), jsonObject.getString("longitude"), jsonObject.getString("latitude"), jsonObject.getString("type")));

                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        return binNodes;
    }

    boolean isImageNodeExists() {
        return isImageNodeAvailable;
    }

    public boolean isJobsNodeExists() {
        return isJobsNodeExists;
    }
}
