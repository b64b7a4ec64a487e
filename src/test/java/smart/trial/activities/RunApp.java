package smart.trial.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app under Robolectric: mvn -q test -Dtest=RunApp [-Dsteps=id,id=text,menu:id,id@n,...].
 * Each step clicks the view with that id, types the text into it, picks that menu item or the n-th
 * item of that list on the screen shown;
 * then the texts of the last screen are printed and its picture saved in target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        Host.prepare();
        replacement.Elevation.start();
        replacement.GeoNames.start();
        replacement.Flickr.start();
        replacement.Places.start();
        replacement.Dropbox.start();
        replacement.Facebook.start();
        replacement.Twitter.start();
        replacement.FlickrUpload.start();
        Activity screen = Robolectric.buildActivity(Start.class).setup().get();
        for (String step : System.getProperty("steps", "").split(",")) {
            if (step.isEmpty()) continue;
            String[] s = step.split("[=@]", 2);
            String name = s[0].replaceFirst("^menu:", "");
            int id = screen.getResources().getIdentifier(name, "id", screen.getPackageName());
            if (step.startsWith("menu:")) screen.onOptionsItemSelected(new RoboMenuItem(id));
            else if (step.contains("=")) ((EditText) screen.findViewById(id)).setText(s[1]);
            else if (step.contains("@")) ((AdapterView<?>) screen.findViewById(id)).performItemClick(null, Integer.parseInt(s[1]), 0);
            else screen = Host.click(screen, id);
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // as a user waits before the next step
            if (!step.startsWith(name) || step.contains("@")) screen = Host.started(screen);
        }
        View root = screen.getWindow().getDecorView();
        System.out.println("== " + screen.getClass().getName());
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println((v instanceof EditText ? "[edit] " : v.isClickable() ? "[button] " : "") + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
