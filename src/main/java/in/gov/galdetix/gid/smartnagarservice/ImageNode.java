/*
 * Holds one image job record, all as strings, and exposes it through getters and setters. The long
 * constructor fills every server field, including site and final images, feedback and assigned
 * date. The short one describes a newly captured image: it sets feedback to an empty string and
 * leaves the taken, site, final and assigned fields null. Neither constructor sets localId,
 * jobStatus or newStausCode, so these start null.
 */
package in.gov.galdetix.gid.smartnagarservice;

public class ImageNode {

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
    String address;

    String finalImage;
    String garbageType;
    String caption;

    private String feedback;
    String accuracy;
    /**
     * assignedDate is null for nodes built with the short constructor.
     */
    public String getAssignedDate() {
        return assignedDate;
    }

    String assignedDate;



    static String NOREMOTEID = "000";
    String localId;
    JobStatusNode jobStatus;

    /**
     * The argument order differs from the field order: status comes before takenTime, siteTime and
     * finalTime, and accuracy and assignedDate come last. JSONParser passes its values in exactly
     * this order.
     */
    ImageNode(String imageId, String imagePath, String lat, String lon,String captureTime, String status, String takenTime, String siteTime, String finalTime,String siteImage, String finalImage, String address, String garbageType, String caption, String feedback, String accuracy, String assignedDate) {

        this.imageId = imageId;
        this.imagePath = imagePath;
        this.lat = lat;
        this.lon = lon;
        this.accuracy= accuracy;
        this.captureTime=captureTime;
        this.status=status;
        this.takenTime=takenTime;
        this.siteTime=siteTime;
        this.finalTime=finalTime;
        this.siteImage=siteImage;
        this.finalImage=finalImage;
        this.address=address;
        this.garbageType=garbageType;
        this.caption=caption;
        this.feedback=feedback;
        this.assignedDate=assignedDate;
    }

    /**
     * Here the status argument comes after the caption and before accuracy, unlike in the long
     * constructor.
     */
    public ImageNode(String imageId, String imagePath, String imageLat, String imageLon, String imageTime, String imageAddress, String imageGarbageType, String imageCaption, String status, String imageAccuracy
    ) {

        this.imageId = imageId;
        this.imagePath = imagePath;
        lat = imageLat;
        lon = imageLon;
        this.accuracy= imageAccuracy;
        this.captureTime=imageTime;
        this.status=status;
        this.address=imageAddress;
        this.garbageType=imageGarbageType;
        this.caption=imageCaption;
        feedback = "";

    }

    /**
     * Returns null unless localId is assigned directly, because no constructor or setter here sets
     * it.
     */
    String getLocalId() {
        return localId;
    }

    String getFinalImage() {
        return finalImage;
    }

    String getFinalTime() {
        return finalTime;
    }

    String getImageId() {
        return imageId;
    }

    String getImagePath() {
        return imagePath;
    }

    String getLat() {
        return lat;
    }

    String getLon() {
        return lon;
    }

    String getSiteImage() {
        return siteImage;
    }

    String getSiteTime() {
        return siteTime;
    }

    String getStatus() {
        return status;
    }

    String getTakenTime() {
        return takenTime;
    }

    /**
     * Returns captureTime; no getter carries that field's name.
     */
    String getTime() {
        return captureTime;
    }

    String getGarbageType() {
        return garbageType;
    }

    String getCaption() {
        return caption;
    }

    String getAccuracy() {
        return accuracy;
    }

    String getAddress() {
        return address;
    }


    void setImageId(String imgid) {
        this.imageId = imgid;
    }

    void setSiteImage(String siteImage) {
        this.siteImage = siteImage;
    }

    void setSiteTime(String siteTime) {
        this.siteTime = siteTime;
    }

    void setFinalTime(String finalTime) {
        this.finalTime = finalTime;
    }

    void setFinalImage(String finalImage) {
        this.finalImage = finalImage;
    }

    /**
     * feedback is private and has no setter, so only the constructors decide its value.
     */
    String getFeedback() {
        return feedback;
    }

    public void setCaptureTime(String captureTime) {
        this.captureTime = captureTime;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getNewStatus() {
        return newStausCode;
    }

    /**
     * Assigns the code and also returns the same value, so a call can be used as an expression.
     */
    public String setNewStatus(String newStausCode) {
        return this.newStausCode=newStausCode;
    }

    String newStausCode;

}
