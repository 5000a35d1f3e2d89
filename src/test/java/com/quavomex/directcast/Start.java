package com.quavomex.directcast;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quavomex.directcast.litex.R;
import com.quavomex.directcast.mediaplayer.PhotoPlayService;
import com.quavomex.directcast.playlist.PlayQueueService;
import com.quavomex.directcast.service.HttpService;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;

import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.TimeUnit;

import standin.RedeemServer;
import standin.TransCommuServer;

/**
 * Starts the app as Android does, from the manifest's launcher activity, then taps the texts
 * given in -Dsection (a section of the navigation, then any text on the screen, separated by
 * "&gt;"; "hint=text" types into a field), following the activities they start; prints the texts on the screen and writes
 * target/start.png. The app's services are bound as Android binds them, its permissions are
 * granted as the user grants them, the texts of a dialog are tapped first, and the translation
 * and licence stand-ins answer. Run: mvn -q test -Dtest=Start [-Dsection="Settings&gt;Help translate"]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class Start
{
    @Test
    public void start() throws Exception
    {
        // what Android and the outside world give the app here: its services, and the stand-ins
        AndroidHost.bindServices(HttpService.class, PlayQueueService.class, PhotoPlayService.class, AndroidUpnpServiceImpl.class);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.GET_ACCOUNTS);
        setUnlessGiven("address", "127.0.0.1");
        setUnlessGiven("transcommu", new TransCommuServer().start().url());
        setUnlessGiven("redeem", new RedeemServer().start().url());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = startActivity(launch);
        Deque<Activity> back = new ArrayDeque<Activity>();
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
            else if (step.contains("="))
            {
                // types into the field of that hint: "User name=translator1"
                View field = find(activity, step.substring(0, step.indexOf('=')).trim());
                if (field == null)
                    throw new IllegalArgumentException("no field named " + step);
                ((TextView) field).setText(step.substring(step.indexOf('=') + 1).trim());
            }
            else
            {
                View view = find(activity, step.trim());
                if (view == null)
                    throw new IllegalArgumentException("nothing to tap named " + step);
                view.performClick();
            }
            settle();
            activity = follow(activity, back);
        }
        settle();
        View root = activity.getWindow().getDecorView();
        System.out.println("Title: " + activity.getTitle());
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
        {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream("target/start.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen written to target/start.png");
        for (String line : CastApplication.getCastManager(activity).getLog())
            System.out.println("Receiver: " + line);
    }

    /**
     * Goes where Android goes: into the activities the shown one starts, and back, with its
     * result, from one that finishes.
     */
    private static Activity follow(Activity activity, Deque<Activity> back) throws Exception
    {
        while (true)
        {
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            if (next != null)
            {
                back.push(activity);
                activity = startActivity(next);
            }
            else if (activity.isFinishing() && !back.isEmpty())
            {
                Activity previous = back.pop();
                try
                {
                    Shadows.shadowOf(previous).receiveResult(activity.getIntent(), Shadows.shadowOf(activity).getResultCode(),
                            Shadows.shadowOf(activity).getResultIntent());
                }
                catch (RuntimeException notForResult)
                {
                }
                activity = previous;
            }
            else
                return activity;
            settle();
        }
    }

    /** Lets the screen settle: the main looper runs while worker threads and servers answer. */
    private static void settle() throws InterruptedException
    {
        for (int i = 0; i < 40; i++)
        {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    private static void setUnlessGiven(String setting, String value)
    {
        if (System.getProperty("directcast." + setting) == null)
            System.setProperty("directcast." + setting, value);
    }

    private static Activity startActivity(Intent intent) throws ClassNotFoundException
    {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
    }

    /** The view showing this text or hint, in a dialog that shows first, else in the activity. */
    private static View find(Activity activity, String text)
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? findText(dialog.getWindow().getDecorView(), text) : null;
        return view != null ? view : findText(activity.getWindow().getDecorView(), text);
    }

    private static View findText(View view, String text)
    {
        if (view instanceof TextView && (text.contentEquals(((TextView) view).getText()) || text.contentEquals(String.valueOf(((TextView) view).getHint()))))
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
