/*
 * Fetches a JSON document over HTTP GET and turns it into ImageNode and BinNode lists.
 * getJsonFromUrl must run first: it stores the body in completeJson, which every later extraction
 * reads, and it sets the connection and authorisation flags. The body is expected to be a
 * top-level array whose element 0 holds image records and whose element 1 holds bin records.
 * Parsed values pass through shared instance fields, so calls on one instance overwrite each
 * other's state.
 */
package in.gov.galdetix.gid.smartnagarservice;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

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

public class JSONParser {

    static final String TAG = "JSONParser";
    String completeJson;
    String imageNodeJson;
    String binNodeJson;
    InputStream inputStream;
    JSONArray mainArray;
    JSONObject jsonObject;
    String imageId;
    String imagePath;
    String lat;
    String lon;
    String captureTime;
    String status;
    String siteTime;
    String finalTime;
    String takenTime;
    String siteImage;
    String finalImage;
    String id;
    String address;
    String garbageType;
    String caption;

    boolean isConnectionSucceded = false;
    boolean isImageNodeNotAvailable = false;
    boolean isAuthorised = false;

    public JSONParser() {
        // The "[]" defaults keep completeJson parseable before any download succeeds. Extraction
        // from it then fails at index 0, and that error is caught.
        completeJson = "[]";
        imageNodeJson = "[]";
        binNodeJson = "[]";

        // getImageNodeFromJson replaces these defaults with each record's values.
        address = "NA";
        garbageType = "0";
        caption = "NONE";

    }


    /**
     * Blocks while it reads the whole response, joining lines without separators, which JSON
     * parsing tolerates. On a status other than 200 or 201, or on an I/O error, the previous
     * completeJson is returned unchanged (initially "[]").
     */
    public String getJsonFromUrl(String url) {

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
                isConnectionSucceded = true;
                isAuthorised = true;
            } else if (statusCode == 201) {
                isAuthorised = false;
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return completeJson;
    }

    /**
     * Returns null, not an empty list, when the image array is empty or could not be extracted. A
     * record missing any of the seventeen keys throws JSONException to the caller.
     */
    public ArrayList<ImageNode> getImageNodeFromJson() throws JSONException {
        ArrayList<ImageNode> imageNodes=null;
        // extractImageNodeJson is called through dynamic dispatch, so a subclass that overrides it
        // changes which element is read.
        mainArray = new JSONArray(extractImageNodeJson());
        Log.i(TAG, "mainArray:" + mainArray);
        if (mainArray.length() != 0) {
            imageNodes=new ArrayList<>();
            for (int i = 0; i < mainArray.length(); i++) {
                jsonObject = mainArray.getJSONObject(i);
                // Each value is stored in an instance field first, so after the loop these fields
                // hold the last record's values.
                imageId = jsonObject.getString("id");
                imagePath = jsonObject.getString("pic_path");
                captureTime = jsonObject.getString("pic_time");
                lat = jsonObject.getString("latitude");
                lon = jsonObject.getString("longitude");
                status = jsonObject.getString("status_code");
                address = jsonObject.getString("address");
                garbageType = jsonObject.getString("garbage_type");
                caption = jsonObject.getString("caption");

                takenTime = jsonObject.getString("taken_time");
                siteTime = jsonObject.getString("site_time");
                finalTime = jsonObject.getString("final_time");
                siteImage = jsonObject.getString("site_image");
                finalImage = jsonObject.getString("final_image");
                String feedback=jsonObject.getString("feedback");
                String accuracy=jsonObject.getString("accuracy");
                String assignedDate=jsonObject.getString("assigneddate");
                imageNodes.add(new ImageNode(imageId, imagePath, lat, lon, captureTime, status, takenTime, siteTime, finalTime, siteImage, finalImage, address, garbageType, caption, feedback,accuracy,assignedDate));
            }
        }
        return imageNodes;
    }

    /**
     * Parses element 1 of completeJson directly. If that fails, or if any record lacks did, area,
     * longitude, latitude or type, null is returned and the entries already built are dropped.
     */
    public ArrayList<BinNode> getBinNodeFromJson() {
        ArrayList<BinNode> binNodes=null;
        extractBinNodeJson();
        JSONArray mainArray;
        try {
            mainArray = new JSONArray(new JSONArray(completeJson).get(1).toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return binNodes;
        }

        if (mainArray.length() != 0) {
            binNodes=new ArrayList<>();
            for (int i = 0; i < mainArray.length(); i++) {
                try {
                    JSONObject jsonObject = mainArray.getJSONObject(i);
                    // BinNode receives longitude before latitude in this call.
                    binNodes.add(new BinNode(jsonObject.getString("did"), jsonObject.getString("area"), jsonObject.getString("longitude"), jsonObject.getString("latitude"), jsonObject.getString("type")));

                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        return binNodes;
    }


    /**
     * Stores element 0 of completeJson and flags an empty image array. On a parse failure or a
     * missing element, imageNodeJson keeps its previous value.
     */
    String extractImageNodeJson() {
        try {
            imageNodeJson = new JSONArray(completeJson).get(0).toString();
            if (new JSONArray(imageNodeJson).length() == 0) {
                isImageNodeNotAvailable = true;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return imageNodeJson;
    }

    String extractBinNodeJson() {
        try {
            binNodeJson = new JSONArray(completeJson).get(1).toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return binNodeJson;
    }

    String getCompleteJson() {
        return completeJson;
    }

    /**
     * True only once a 200 response has been read in full.
     */
    boolean isRequestSucceded() {
        return isConnectionSucceded;
    }

    boolean isImageNodeDoesNotExists() {
        return isImageNodeNotAvailable;
    }

    boolean isAuthorisedRequestMade() {
        return isAuthorised;
    }


}
