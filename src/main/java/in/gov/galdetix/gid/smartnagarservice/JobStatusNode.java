/*
 * Holds one job's two photo stages as strings: a "site" set and a "final" set, each with time,
 * image path, latitude, longitude, accuracy, job status and caption. A status code picks the
 * stage, where "1" means site and "2" means final. The first constructor fills only the chosen
 * stage, and the others fill both stages at once, one of them with a local id as well. The getters
 * take the same code and return the matching stage's value, or null for any other code. Fields
 * start as empty strings, so a stage that was never filled reads as "" rather than null.
 */
package in.gov.galdetix.gid.smartnagarservice;

public class JobStatusNode {

    /**
     * Only the 17-argument constructor sets this; the other constructors leave it "".
     */
    String localid="";
    String imageid = "";
    String assignedDate = "";
    String sitetime = "";
    String siteimagepath = "";
    String sitelat = "";
    String sitelon = "";
    String siteaccuracy = "";
    String sitejobstatus = "";
    String sitecpation = "";
    String finaltime = "";
    String finalimagepath = "";
    String finallat = "";
    String finallon = "";
    String finalaccuracy = "";
    String finaljobstatus = "";
    String finalcpation = "";

    /**
     * Only "1" fills the site fields and only "2" the final ones; any other value, null included,
     * leaves every field at "", even imageid and assignedDate, because they are assigned inside
     * each branch. Calling equals on the literal keeps a null imagestatus from throwing.
     */
    JobStatusNode(String imagestatus,String imageid,String assignedDate,String time,String imagepath,String lat,String lon,String accuracy,String jobstatus,String caption) {
        if ("1".equals(imagestatus)){
            this.imageid=imageid;
            this.assignedDate=assignedDate;
            sitetime=time;
            siteimagepath= imagepath;
            sitelat=lat;
            sitelon=lon;
            siteaccuracy=accuracy;
            sitejobstatus=jobstatus;
            sitecpation=caption;
        }
        if ("2".equals(imagestatus)){
            this.imageid=imageid;
            this.assignedDate=assignedDate;
            finaltime=time;
            finalimagepath= imagepath;
            finallat=lat;
            finallon=lon;
            finalaccuracy=accuracy;
            finaljobstatus=jobstatus;
            finalcpation=caption;
        }
    }

    /**
     * Copies both stages in argument order; localid keeps its "" default.
     */
    JobStatusNode(String imageid,String assigneddate, String sitetime, String siteimagepath, String sitelat, String sitelon, String siteaccuracy, String sitejobstatus, String sitecpation, String finaltime, String finalimagepath, String finallat, String finallon, String finalaccuracy, String finaljobstatus, String finalcpation) {
        this.imageid=imageid;
        this.assignedDate = assigneddate;
        this.sitetime = sitetime;
        this.siteimagepath = siteimagepath;
        this.sitelat = sitelat;
        this.sitelon = sitelon;
        this.siteaccuracy = siteaccuracy;
        this.sitejobstatus = sitejobstatus;
        this.sitecpation = sitecpation;

        this.finaltime = finaltime;
        this.finalimagepath = finalimagepath;
        this.finallat = finallat;
        this.finallon = finallon;
        this.finalaccuracy = finalaccuracy;
        this.finaljobstatus = finaljobstatus;
        this.finalcpation = finalcpation;


    }
    /**
     * Same as the previous constructor, but the first argument also sets localid.
     */
    JobStatusNode(String localid,String imageid,String assigneddate, String sitetime, String siteimagepath, String sitelat, String sitelon, String siteaccuracy, String sitejobstatus, String sitecpation, String finaltime, String finalimagepath, String finallat, String finallon, String finalaccuracy, String finaljobstatus, String finalcpation) {
        this.localid=localid;
        this.imageid=imageid;
        this.assignedDate = assigneddate;
        this.sitetime = sitetime;
        this.siteimagepath = siteimagepath;
        this.sitelat = sitelat;
        this.sitelon = sitelon;
        this.siteaccuracy = siteaccuracy;
        this.sitejobstatus = sitejobstatus;
        this.sitecpation = sitecpation;

        this.finaltime = finaltime;
        this.finalimagepath = finalimagepath;
        this.finallat = finallat;
        this.finallon = finallon;
        this.finalaccuracy = finalaccuracy;
        this.finaljobstatus = finaljobstatus;
        this.finalcpation = finalcpation;


    }

    /**
     * "1" gives the site value, "2" the final one, and any other code gives null; unlike the
     * constructor, equals is called on the argument, so a null imageStatus throws
     * NullPointerException. The five getters below follow the same pattern.
     */
    String getTime(String imageStatus){
        if (imageStatus.equals("1")) return sitetime;
        else if (imageStatus.equals("2")) return finaltime;
        else return null;
    }
    String getAccuracy(String imageStatus){
        if (imageStatus.equals("1")) return siteaccuracy;
        else if (imageStatus.equals("2")) return finalaccuracy;
        else return null;
    }
    String getLat(String imageStatus){
        if (imageStatus.equals("1")) return sitelat;
        else if (imageStatus.equals("2")) return finallat;
        else return null;
    }
    String getLon(String imageStatus){
        if (imageStatus.equals("1")) return sitelon;
        else if (imageStatus.equals("2")) return finallon;
        else return null;
    }
    String getCaption(String imageStatus){
        if (imageStatus.equals("1")) return sitecpation;
        else if (imageStatus.equals("2")) return finalcpation;
        else return null;
    }
    String getJobStatus(String imageStatus){
        if (imageStatus.equals("1")) return sitejobstatus;
        else if (imageStatus.equals("2")) return finaljobstatus;
        else return null;
    }


}
