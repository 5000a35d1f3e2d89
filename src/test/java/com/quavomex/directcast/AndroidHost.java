package com.quavomex.directcast;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.quavomex.directcast.database.DatabaseHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/**
 * What Android does for the app in a test: it binds the app's services when asked, and the
 * main looper runs while worker threads answer.
 */
public class AndroidHost
{
    /**
     * Binds the app's services, on an empty play queue: the app's database helper outlives a
     * test, so a queue that an earlier test left would play on after each cast.
     */
    @SafeVarargs
    public static void bindServices(Class<? extends Service>... services)
    {
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).clearQueue();
        for (Class<? extends Service> serviceClass : services)
            bindService(serviceClass);
    }

    /** Creates the service, binds it for the app, and gives its binder. */
    public static IBinder bindService(Class<? extends Service> serviceClass)
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, serviceClass);
        IBinder binder = Robolectric.setupService(serviceClass).onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, serviceClass), binder);
        return binder;
    }

    /** Runs the main looper until the condition holds. */
    public static void await(Callable<Boolean> condition) throws Exception
    {
        for (int i = 0; i < 800 && !condition.call(); i++)
        {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertTrue("timed out", condition.call());
    }
}
