/*
 * Holds one home menu entry. The two-argument constructor makes a plain row, and the
 * three-argument one makes a group header with a second icon.
 */
package in.gov.galdetix.gid.smartnagarservice;

public class HomeMenuList {
    String title;
    int icon1;
    int icon2;
    boolean isGroupHeader = false;

    HomeMenuList(String title, int icon1) {
        this.title = title;
        this.icon1 = icon1;
    }

    HomeMenuList(String title, int icon1, int icon2) {
        this(title, icon1);
        this.icon2 = icon2;
        this.isGroupHeader = true;
    }
}
