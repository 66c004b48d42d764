/*
 * Holds one bin's values as they were read, and AssignedJobs uses its coordinates, area and type
 * to place and label its marker.
 */
package in.gov.galdetix.gid.smartnagarservice;

/**
 * One dustbin as the server sends it, kept as strings. Type "1" is a DP bin and "2" a CP bin.
 * The constructor takes longitude before latitude, as JSONParser and JSONRouteParser pass them.
 */
public class BinNode {

    String binId;
    String area;
    String lat;
    String lon;
    String type;

    /**
     * The arguments come as lon then lat, the reverse of the field order. A call site that swaps
     * them places the bin elsewhere without any error.
     */
    BinNode(String binId, String area, String lon, String lat, String type) {
        this.binId = binId;
        this.area = area;
        this.lon = lon;
        this.lat = lat;
        this.type = type;
    }

    String getArea() {
        return area;
    }

    String getLat() {
        return lat;
    }

    String getLon() {
        return lon;
    }

    String getType() {
        return type;
    }
}
