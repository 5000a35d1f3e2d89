package com.quavomex.directcast;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quavomex.directcast.cloud.CloudLinks;
import com.quavomex.directcast.litex.R;
import com.quavomex.directcast.mediaplayer.PhotoPlayService;
import com.quavomex.directcast.network.SambaServer;
import com.quavomex.directcast.playlist.PlayQueueService;
import com.quavomex.directcast.service.HttpService;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;

import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import standin.BoxServer;
import standin.DriveServer;
import standin.DropboxServer;
import standin.FacebookServer;
import standin.MediaTree;
import standin.OneDriveServer;
import standin.OpenSubtitlesServer;
import standin.PicasaServer;
import standin.RedeemServer;
import standin.TransCommuServer;
import standin.UpnpMediaServer;

/**
 * Starts the app as Android does, from the manifest's launcher activity (or, with -Dshare=FILE, as
 * another app sharing FILE does), then takes the steps given in -Dsection, separated by "&gt;": a
 * section of the navigation (a step naming one always opens it), then any text on the screen, row
 * of a list or item of the overflow menu; "#N" is the Nth row of the list shown, "@name" the view
 * of id R.id.name; "long:" before a row long-presses it (its list's long-press action, or its
 * context menu), "swipe:" swipes it across; "hint=text" types into a field, "=text" into the first
 * one; "Enter" is the keyboard's action key on the field typed into last, "Back" the Back key. It
 * follows the activities they start, takes only what is on the screen (not a ViewPager's
 * neighbouring pages), prints the texts on the screen and writes target/start.png.
 * It plays Android's and the outside world's part: the app's services are bound as Android binds
 * them, its permissions granted as the user grants them, the texts of a dialog are tapped first,
 * -Dmedia=DIR is the device's storage and media index, every stand-in server answers (holding
 * DIR's files when it is given) with the host settings pointed at it, the UPnP media server is
 * on the network (unless -Dupnp=off), Samba shares DIR (or the tests' share) on 127.0.0.1:4450,
 * the device holds a Google account, the browser opens sign-in pages and hands the address they
 * end at to the app, the account chooser picks the device's account, and the display draws frames.
 * Run: mvn -q test -Dtest=Start [-Dmedia=DIR] [-Dupnp=off] [-Dshare=FILE] [-Dsection="Settings&gt;Help translate"]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class Start
{
    private static final String ACCOUNT = "user@gmail.com";
    /** Web sites the browser reaches at the stand-ins: the address a page names, and the stand-in's. */
    private final Map<String, String> sites = new HashMap<String, String>();

    @Test
    public void start() throws Exception
    {
        // what Android and the outside world give the app here: its storage and media index,
        // its services, its permissions, a Google account on the device, and the stand-ins
        SambaServer samba = new SambaServer();
        if (System.getProperty("media") != null)
        {
            File media = new File(System.getProperty("media")).getAbsoluteFile();
            ShadowEnvironment.setExternalStorageDirectory(media.toPath());
            MediaTree.folder = media;
            samba.start(media);
        }
        else
            samba.start();
        MediaIndex.install(Environment.getExternalStorageDirectory());
        AndroidHost.bindServices(HttpService.class, PlayQueueService.class, PhotoPlayService.class);
        AndroidUpnpService upnp = (AndroidUpnpService) AndroidHost.bindService(AndroidUpnpServiceImpl.class);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.GET_ACCOUNTS);
        setUnlessGiven("address", "127.0.0.1");
        setUnlessGiven("transcommu", new TransCommuServer().start().url());
        setUnlessGiven("redeem", new RedeemServer().start().url());
        setUnlessGiven("opensubtitles", new OpenSubtitlesServer().start().url());
        String dropbox = new DropboxServer().start().url();
        setUnlessGiven("dropbox_transport", dropbox);
        sites.put("https://www.dropbox.com", dropbox);
        DriveServer drive = (DriveServer) new DriveServer().start();
        setUnlessGiven("drive", drive.url() + "/");
        PicasaServer picasa = (PicasaServer) new PicasaServer().start();
        setUnlessGiven("picasa", picasa.url());
        String facebook = new FacebookServer().start().url();
        for (String host : new String[] { "facebook_graph", "facebook_dialog", "facebook_relay" })
            setUnlessGiven(host, facebook);
        String oneDrive = new OneDriveServer().start().url();
        for (String host : new String[] { "onedrive_api", "onedrive_login", "onedrive_relay" })
            setUnlessGiven(host, oneDrive);
        String box = new BoxServer().start().url();
        for (String host : new String[] { "box_api", "box_login", "box_relay" })
            setUnlessGiven(host, box);
        if (!"off".equals(System.getProperty("upnp")))
            upnp.getRegistry().addDevice(((UpnpMediaServer) new UpnpMediaServer().start()).device());
        Account account = new Account(ACCOUNT, "com.google");
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        Shadows.shadowOf(accounts).addAccount(account);
        accounts.setAuthToken(account, "oauth2: https://www.googleapis.com/auth/drive.readonly", drive.issueToken());
        accounts.setAuthToken(account, "", picasa.issueToken());
        try
        {
            run();
        }
        finally
        {
            samba.stop();
        }
    }

    private void run() throws Exception
    {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        Intent launch = packages.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (System.getProperty("share") != null)
        {
            // another app shares a file with this one: SEND with the file's uri and the type its name tells
            File file = new File(System.getProperty("share")).getAbsoluteFile();
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
            launch = new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            launch.setClassName(RuntimeEnvironment.getApplication(), packages.resolveActivity(launch, 0).activityInfo.name);
        }
        ActivityController<? extends Activity> shown = launch(launch);
        Deque<ActivityController<? extends Activity>> back = new ArrayDeque<ActivityController<? extends Activity>>();
        TextView typed = null;
        String steps = System.getProperty("section", "");
        for (String step : steps.isEmpty() ? new String[0] : steps.split(">"))
        {
            Activity activity = shown.get();
            ListView navigation = (ListView) activity.findViewById(R.id.navigation);
            int position = navigation == null ? -1 : Screens.indexOf(navigation, step.trim());
            boolean longPress = step.trim().startsWith("long:");
            String text = step.trim().replaceFirst("^(long|swipe):", "");
            if (position >= 0)
            {
                navigation.performItemClick(null, position, position);
                // no frames are drawn here, so the drawer closes at once instead of sliding
                ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawer(navigation, false);
            }
            else if (step.trim().equals("Back"))
            {
                // the Back key, to the window on top: a dialog shown, else the activity
                Dialog dialog = shownDialog();
                Window window = dialog != null ? dialog.getWindow() : activity.getWindow();
                window.getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                window.getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
            else if (step.trim().equals("Enter"))
            {
                if (typed == null)
                    throw new IllegalArgumentException("nothing typed before Enter");
                // the keyboard's action key (search, done, ...) on the field typed into last
                typed.onEditorAction(typed.getImeOptions() & EditorInfo.IME_MASK_ACTION);
            }
            else if (step.contains("="))
            {
                // types into the field of that hint: "User name=translator1"
                View field = find(activity, step.substring(0, step.indexOf('=')).trim());
                if (field == null)
                    throw new IllegalArgumentException("no field named " + step);
                typed = (TextView) field;
                typed.setText(step.substring(step.indexOf('=') + 1).trim());
            }
            else if (step.trim().startsWith("swipe:"))
            {
                View view = find(activity, text);
                if (view == null)
                    throw new IllegalArgumentException("nothing to swipe named " + step);
                swipe(activity, view);
            }
            else
            {
                View view = find(activity, text);
                Menu menu = Shadows.shadowOf(activity).getOptionsMenu();
                MenuItem item = view != null || menu == null ? null : itemTitled(menu, text);
                if (item != null)
                    // an item of the overflow menu
                    menu.performIdentifierAction(item.getItemId(), 0);
                else if (view == null)
                    throw new IllegalArgumentException("nothing to tap named " + step);
                else if (view.isClickable() && !longPress || !tapRow(view, longPress))
                    view.performClick();
            }
            settle(activity);
            shown = follow(shown, back);
        }
        Activity activity = shown.get();
        settle(activity);
        View root = activity.getWindow().getDecorView();
        System.out.println("Title: " + activity.getTitle());
        printTexts(root);
        Dialog dialog = shownDialog();
        if (dialog != null)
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
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        for (String line : CastApplication.getCastManager(activity).getLog())
            System.out.println("Receiver: " + line);
    }

    /**
     * Goes where Android goes: into the activities the shown one starts (pausing it), and back,
     * with the result, from one that finishes; a web address opens in the browser, and the address
     * the browser ends at goes to the activity that handles it; the account chooser picks the
     * device's account.
     */
    private ActivityController<? extends Activity> follow(ActivityController<? extends Activity> shown,
            Deque<ActivityController<? extends Activity>> back) throws Exception
    {
        while (true)
        {
            Activity activity = shown.get();
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            String page = next == null || next.getComponent() != null ? "" : onSite(String.valueOf(next.getDataString()));
            if (page.startsWith("http://127.0.0.1"))
                next = new Intent(Intent.ACTION_VIEW, Uri.parse(last(CloudLinks.pagesOf(page))));
            ResolveInfo handler = next == null || next.getComponent() != null ? null
                    : activity.getPackageManager().resolveActivity(next, 0);
            String target = next == null ? null : handler != null ? handler.activityInfo.name
                    : next.getComponent() != null ? next.getComponent().getClassName() : null;
            if (next != null && target == null)
                System.out.println("Opened outside the app: " + next);
            else if ("android.accounts.ChooseTypeAndAccountActivity".equals(target))
                Shadows.shadowOf(activity).receiveResult(next, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
            else if (target != null && target.equals(activity.getClass().getName()) && handler != null)
                shown.newIntent(next);
            else if (target != null)
            {
                back.push(shown);
                shown.pause();
                shown = launch(next.setClassName(activity, target));
                signIn(shown.get());
            }
            else if (activity.isFinishing() && !back.isEmpty())
            {
                ActivityController<? extends Activity> previous = back.pop();
                try
                {
                    Shadows.shadowOf(previous.get()).receiveResult(activity.getIntent(), Shadows.shadowOf(activity).getResultCode(),
                            Shadows.shadowOf(activity).getResultIntent());
                }
                catch (RuntimeException notForResult)
                {
                }
                shown = previous.resume();
            }
            else
                return shown;
            settle(shown.get());
        }
    }

    /** The browser's part in a sign-in activity's web view: the page it loaded, and each page it is sent on to. */
    private void signIn(Activity activity) throws Exception
    {
        View web = activity.findViewById(R.id.oauthview);
        if (web instanceof WebView && Shadows.shadowOf((WebView) web).getLastLoadedUrl() != null)
            CloudLinks.browse(activity);
    }

    /** The address at the stand-in that serves this site. */
    private String onSite(String url)
    {
        for (Map.Entry<String, String> site : sites.entrySet())
            if (url.startsWith(site.getKey()))
                return site.getValue() + url.substring(site.getKey().length());
        return url;
    }

    private static String last(List<String> pages)
    {
        return pages.get(pages.size() - 1);
    }

    private static MenuItem itemTitled(Menu menu, String title)
    {
        for (int i = 0; i < menu.size(); i++)
            if (title.contentEquals(String.valueOf(menu.getItem(i).getTitle())))
                return menu.getItem(i);
        return null;
    }

    /** The row at this position of the list or grid shown (not the navigation), or null. */
    private static View row(View root, int position)
    {
        AdapterView<?> list = (AdapterView<?>) first(root, view -> view instanceof AdapterView && view.getId() != R.id.navigation);
        return list == null ? null : list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * Taps (or long-presses) the row of a list that shows this view; false when it is in no list.
     * A long press goes to the list's long-press listener, else shows the list's context menu.
     */
    private static boolean tapRow(View view, boolean longPress)
    {
        View row = rowOf(view);
        if (row == null)
            return false;
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        if (longPress)
            list.showContextMenuForChild(row);
        else
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        return true;
    }

    /** The row of a list that holds this view, or null. */
    private static View rowOf(View view)
    {
        for (View row = view; row.getParent() instanceof View; row = (View) row.getParent())
            if (row.getParent() instanceof AdapterView)
                return row;
        return null;
    }

    /**
     * A finger swiping the row that shows this view across to the right: touch down on the row,
     * moves every 16 ms, up at the list's edge; the window hands them on to the views.
     */
    private static void swipe(Activity activity, View view)
    {
        View row = rowOf(view);
        int[] screen = new int[2];
        int[] window = new int[2];
        row.getLocationOnScreen(screen);
        row.getLocationInWindow(window);
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++)
        {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + 16 * i, action, screen[0] + row.getWidth() / 4 + i * row.getWidth() * 3 / 40f,
                    screen[1] + row.getHeight() / 2f, 0);
            // the views get the event in the window's coordinates, and the screen's as raw ones
            event.offsetLocation(window[0] - screen[0], window[1] - screen[1]);
            activity.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /**
     * Lets the screen settle: the main looper runs while worker threads and servers answer, and the
     * display draws the activity's frames, which move what scrolls or fades in.
     */
    private static void settle(Activity activity) throws InterruptedException
    {
        View root = activity.getWindow().getDecorView();
        Canvas frame = root.getWidth() > 0 && root.getHeight() > 0
                ? new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)) : null;
        for (int i = 0; i < 40; i++)
        {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (frame != null)
                root.draw(frame);
            Thread.sleep(50);
        }
    }

    private static void setUnlessGiven(String setting, String value)
    {
        if (System.getProperty("directcast." + setting) == null)
            System.setProperty("directcast." + setting, value);
    }

    private static ActivityController<? extends Activity> launch(Intent intent) throws ClassNotFoundException
    {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
    }

    /** The dialog shown over the activity, or null. */
    private static Dialog shownDialog()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The view showing this text or hint, or the row "#N", in a dialog that shows first, else in the activity. */
    private static View find(Activity activity, String text)
    {
        Dialog dialog = shownDialog();
        View view = dialog != null ? find(dialog.getWindow().getDecorView(), text) : null;
        return view != null ? view : find(activity.getWindow().getDecorView(), text);
    }

    private static View find(View root, String text)
    {
        if (text.startsWith("@"))
        {
            // a control without text, by its id: "@play" is R.id.play
            int id = root.getResources().getIdentifier(text.substring(1), "id", root.getContext().getPackageName());
            return first(root, view -> view.getId() == id && id != 0);
        }
        return text.matches("#\\d+") ? row(root, Integer.parseInt(text.substring(1)) - 1) : text.isEmpty() ? first(root, view -> view instanceof EditText) : findText(root, text);
    }

    private static View findText(View root, String text)
    {
        return first(root, view -> view instanceof TextView && (text.contentEquals(((TextView) view).getText())
                || text.contentEquals(String.valueOf(((TextView) view).getHint()))));
    }

    /** Whether some of the view is on the screen: not hidden, nor off it, as a ViewPager's neighbouring pages are. */
    private static boolean onScreen(View view)
    {
        return view.getVisibility() == View.VISIBLE && view.getGlobalVisibleRect(new Rect());
    }

    /** The first view shown on the screen under this one, itself included, that passes the test. */
    private static View first(View view, Predicate<View> test)
    {
        if (!onScreen(view))
            return null;
        if (test.test(view))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            View found = first(((ViewGroup) view).getChildAt(i), test);
            if (found != null)
                return found;
        }
        return null;
    }

    private static void printTexts(View view)
    {
        if (!onScreen(view))
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
