// Stand-in for the app's own server, which cannot be had: a small working replacement on this
// machine, on the JDK's HTTP server and org.json. It keeps its data in memory, loaded at start
// from the data file named on its command line; users and OTPs are made at run time. Sending the
// OTP is an SMS gateway's job, which is not rebuilt: the OTP is printed on this console instead.
// Start: java -cp <class path> appserver.AppServer stubs/server/sample-data.json [port]
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class AppServer {
    public static final int DEFAULT_PORT = 18080;

    private final HttpServer http;
    private final String base;
    private final JSONArray cities;
    private final JSONArray vehicles;
    private final JSONArray bins;
    private final Map<String, JSONObject> jobs = new LinkedHashMap<>();
    /** job id → status code ("0" report, "2" site, "3" final) → picture bytes */
    private final Map<String, Map<String, byte[]>> pictures = new HashMap<>();
    private final Map<String, String> takenBy = new HashMap<>();
    private final Map<String, String> users = new HashMap<>();
    private final Map<String, String> otps = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        AppServer server = start(args[0], port);
        System.out.println("App server stand-in at " + server.base + " with " + args[0]);
    }

    public static AppServer start(String dataFile, int port) throws IOException, JSONException {
        return new AppServer(new File(dataFile), port);
    }

    private AppServer(File dataFile, int port) throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        cities = data.getJSONArray("cities");
        vehicles = data.getJSONArray("vehicles");
        bins = data.getJSONArray("bins");
        JSONArray jobList = data.getJSONArray("jobs");
        for (int i = 0; i < jobList.length(); i++) {
            JSONObject job = jobList.getJSONObject(i);
            String id = job.getString("id");
            pictures.put(id, new HashMap<String, byte[]>());
            if (job.has("picture")) {
                File picture = new File(dataFile.getParentFile(), (String) job.remove("picture"));
                pictures.get(id).put("0", Files.readAllBytes(picture.toPath()));
            }
            if (job.has("taken_by")) takenBy.put(id, (String) job.remove("taken_by"));
            jobs.put(id, job);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public String getBase() {
        return base;
    }

    /** The OTP last sent to this mobile and not yet used, as the SMS gateway would deliver it. */
    public synchronized String otpSentTo(String mobile) {
        return otps.get(mobile);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        String type = "application/json";
        try {
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                params.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
            }
            String path = exchange.getRequestURI().getPath();
            String service = path.substring(path.lastIndexOf('/') + 1);
            Object[] answer;
            synchronized (this) {
                answer = answer(service, params);
            }
            status = (Integer) answer[0];
            if (answer[1] instanceof byte[]) {
                body = (byte[]) answer[1];
                type = "image/png";
            } else {
                body = String.valueOf(answer[1]).getBytes(StandardCharsets.UTF_8);
                if (answer.length > 2) type = (String) answer[2];
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Returns {status, body} or {status, body, content type}. */
    Object[] answer(String service, Map<String, String> p) throws JSONException {
        switch (service) {
            case "getCity.php": {
                JSONArray list = new JSONArray();
                for (int i = 0; i < cities.length(); i++) {
                    JSONObject city = cities.getJSONObject(i);
                    list.put(new JSONObject().put("city", city.getString("city")).put("homeurl", base + city.getString("path")));
                }
                return new Object[]{200, list};
            }
            case "login.php":
                return "1".equals(p.get("type")) ? verifyOtp(p) : signUp(p);
            case "vehicles.php": {
                JSONArray list = new JSONArray();
                for (int i = 0; i < vehicles.length(); i++) {
                    JSONObject v = vehicles.getJSONObject(i);
                    list.put(new JSONObject().put("vehicle_name", v.getString("vehicle_name"))
                            .put("full_reg_no", v.getString("full_reg_no")).put("vid", v.getInt("vid")));
                }
                return new Object[]{200, list};
            }
            case "nearby.php":
                return new Object[]{200, nearby(p)};
            case "cleanerjobs.php": {
                String mobile = p.get("mobile");
                if (!users.containsKey(mobile)) return new Object[]{201, "[]"};
                JSONArray list = new JSONArray();
                for (JSONObject job : jobs.values()) {
                    if (mobile.equals(takenBy.get(job.getString("id")))) list.put(job);
                }
                return new Object[]{200, new JSONArray().put(list).put(bins)};
            }
            case "status.php":
                return p.containsKey("image") ? upload(p) : take(p);
            case "thumb.php": {
                Map<String, byte[]> pics = pictures.get(p.get("id"));
                byte[] picture = pics == null ? null : pics.get(p.get("status_code"));
                return picture == null ? new Object[]{404, "no picture"} : new Object[]{200, picture};
            }
            case "terms.php":
                return new Object[]{200, "<html><body><h1>Terms and conditions, " + p.get("city")
                        + "</h1><p>Report work truthfully, with pictures taken at the site.</p></body></html>", "text/html"};
            case "assignedjobs.php":
                return new Object[]{200, assigned(p.get("vid"))};
            default:
                return new Object[]{404, "unknown service " + service};
        }
    }

    private Object[] signUp(Map<String, String> p) {
        String mobile = p.get("mob");
        if (mobile == null || !mobile.matches("\\d{10}") || p.get("name") == null || p.get("email") == null
                || !"GET_VERIFIED".equals(p.get("key"))) {
            return new Object[]{400, "name, 10-digit mob, email and key are needed"};
        }
        String otp = String.format("%06d", random.nextInt(1000000));
        otps.put(mobile, otp);
        System.out.println("OTP for " + mobile + " (" + p.get("name") + ", " + p.get("email") + "): " + otp);
        return new Object[]{200, "OTP sent"};
    }

    private Object[] verifyOtp(Map<String, String> p) {
        String otp = otps.get(p.get("mob"));
        if (otp == null || !otp.equals(p.get("otp"))) return new Object[]{200, "wrong OTP"};
        otps.remove(p.get("mob"));
        String session = UUID.randomUUID().toString();
        users.put(p.get("mob"), session);
        return new Object[]{201, session};
    }

    private JSONArray nearby(Map<String, String> p) throws JSONException {
        double lat = Double.parseDouble(p.get("lat"));
        double lon = Double.parseDouble(p.get("lon"));
        double distance = Double.parseDouble(p.get("distance"));
        JSONArray near = new JSONArray();
        for (JSONObject job : jobs.values()) {
            if (job.getString("status_code").equals(p.get("status")) && metres(lat, lon, job) <= distance) near.put(job);
        }
        JSONArray nearBins = new JSONArray();
        for (int i = 0; i < bins.length(); i++) {
            if (metres(lat, lon, bins.getJSONObject(i)) <= distance) nearBins.put(bins.getJSONObject(i));
        }
        return new JSONArray().put(near).put(nearBins);
    }

    /** Status 0 to 1: the job is taken by that mobile at that time. */
    private Object[] take(Map<String, String> p) throws JSONException {
        JSONObject job = jobs.get(p.get("id"));
        if (job == null) return new Object[]{404, "no such job"};
        if (!job.getString("status_code").equals("0")) return new Object[]{409, "job already taken"};
        job.put("status_code", "1").put("taken_time", p.get("time"));
        takenBy.put(job.getString("id"), p.get("mobile"));
        return new Object[]{200, job};
    }

    /**
     * Status 1 stores the site picture and time, status 2 the final ones; work done (job_status
     * "1") moves the job on one status. Answers the job as now stored.
     */
    private Object[] upload(Map<String, String> p) throws JSONException {
        JSONObject job = jobs.get(p.get("id"));
        if (job == null) return new Object[]{404, "no such job"};
        String status = job.getString("status_code");
        if (!status.equals(p.get("status_code")) || !(status.equals("1") || status.equals("2"))) {
            return new Object[]{409, "job is at status " + status};
        }
        String stage = status.equals("1") ? "site" : "final";
        byte[] picture = Base64.getMimeDecoder().decode(p.get("image"));
        pictures.get(job.getString("id")).put(status.equals("1") ? "2" : "3", picture);
        job.put(stage + "_image", stage + "/" + p.get("namefile") + ".jpg").put(stage + "_time", p.get("time"))
                .put(stage + "_latitude", p.get("latitude")).put(stage + "_longitude", p.get("longitude"))
                .put(stage + "_accuracy", p.get("accuracy")).put(stage + "_caption", p.get("caption"))
                .put(stage + "_job_status", p.get("job_status"));
        if ("1".equals(p.get("job_status"))) job.put("status_code", String.valueOf(Integer.parseInt(status) + 1));
        return new Object[]{200, new JSONArray().put(job)};
    }

    private JSONArray assigned(String vid) throws JSONException {
        for (int i = 0; i < vehicles.length(); i++) {
            JSONObject v = vehicles.getJSONObject(i);
            if (String.valueOf(v.getInt("vid")).equals(vid)) {
                JSONArray list = new JSONArray();
                JSONArray ids = v.getJSONArray("jobs");
                for (int j = 0; j < ids.length(); j++) list.put(jobs.get(ids.getString(j)));
                return new JSONArray().put(new JSONObject().put("path", v.getJSONArray("path"))).put(list).put(bins);
            }
        }
        return new JSONArray().put(new JSONObject()).put(new JSONArray()).put(new JSONArray());
    }

    /** Great-circle distance in metres from (lat, lon) to the record's latitude and longitude. */
    static double metres(double lat, double lon, JSONObject record) throws JSONException {
        double lat2 = Math.toRadians(Double.parseDouble(record.getString("latitude")));
        double lat1 = Math.toRadians(lat);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(Double.parseDouble(record.getString("longitude")) - lon);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (query == null || query.isEmpty()) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
