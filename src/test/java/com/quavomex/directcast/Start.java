package com.quavomex.directcast;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quavomex.directcast.litex.R;

import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app as Android does, from the manifest's launcher activity, then taps the texts
 * given in -Dsection (a section of the navigation, then any text on the screen, separated by
 * "&gt;"), following the activities they start; prints the texts on the screen and writes
 * target/start.png. Run: mvn -q test -Dtest=Start [-Dsection="Settings&gt;Help translate"]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class Start
{
    @Test
    public void start() throws Exception
    {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = startActivity(launch);
        String steps = System.getProperty("section", "");
        for (String step : steps.isEmpty() ? new String[0] : steps.split(">"))
        {
            ListView navigation = (ListView) activity.findViewById(R.id.navigation);
            int position = navigation == null ? -1 : MainActivityTest.indexOf(navigation, step.trim());
            if (position >= 0)
            {
                navigation.performItemClick(null, position, position);
                // no frames are drawn here, so the drawer closes at once instead of sliding
                ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawer(navigation, false);
            }
            else
            {
                View view = findText(activity.getWindow().getDecorView(), step.trim());
                if (view == null)
                    throw new IllegalArgumentException("nothing to tap named " + step);
                view.performClick();
            }
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            if (next != null)
                activity = startActivity(next);
        }
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        View root = activity.getWindow().getDecorView();
        System.out.println("Title: " + activity.getTitle());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream("target/start.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen written to target/start.png");
    }

    private static Activity startActivity(Intent intent) throws ClassNotFoundException
    {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
    }

    private static View findText(View view, String text)
    {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static void printTexts(View view)
    {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
