/*
 * main starts the server through AppRun, runs launch through JUnitCore, prints the trace of each
 * failure, stops the server and exits with status 0 only when every test passed. launch finds the
 * launcher activity through the package manager and sets a location fix. It then builds the
 * activity through setup, walks the decor view with print, and draws it into a PNG named after the
 * activity.
 */
package in.gov.galdetix.gid.smartnagarservice;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import appserver.AppServer;

/**
 * Starts the app in its host: the server stand-in on this machine, then Robolectric launching the
 * manifest's launcher activity with a location fix; prints what the screen shows and saves a
 * screenshot to target/screenshots/. Robolectric runs only inside its JUnit runner, so main()
 * hands this class to JUnitCore. Run by run.sh.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    public static void main(String[] args) throws Exception {
        AppServer server = AppRun.startServer();
        System.out.println("Server stand-in at " + server.getBase());
        // The server is started first and stopped only after runClasses returns, so it is up for
        // the whole run.
        Result result = JUnitCore.runClasses(RunApp.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        server.stop();
        // A failure gives exit status 1, which lets the calling script see it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        // The launcher is read from the manifest, so no activity class is named in code here.
        Intent launcher = AppRun.app().getPackageManager().getLaunchIntentForPackage(AppRun.app().getPackageName());
        AppRun.fix(AppRun.HOME_LAT, AppRun.HOME_LON, 10f);
        // asSubclass throws ClassCastException if the launcher class is not an Activity.
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
        System.out.println("Screen: " + type.getSimpleName() + " \"" + activity.getTitle() + "\"");
        View root = activity.getWindow().getDecorView();
        print(root, "  ");
        if (ShadowAlertDialog.getLatestAlertDialog() != null) System.out.println("  dialog showing");
        // The bitmap takes the decor view's laid-out size, and NATIVE graphics mode makes drawing
        // produce real pixels.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        File file = new File("target/screenshots/" + type.getSimpleName() + ".png");
        // mkdirs creates target/screenshots when it is absent.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getPath());
    }

    static void print(View view, String indent) {
        // A ListView is printed from its adapter, and every item is taken to be a HomeMenuList.
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                System.out.println(indent + "drawer: " + ((HomeMenuList) list.getAdapter().getItem(i)).title);
            }
        } else if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            // Only visible TextViews print. Buttons and EditTexts are TextViews, so they print
            // here too, and nothing inside a TextView is visited.
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            // Other groups recurse with the same indent, so the printed tree is flat.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
