package com.draranix.ipankfullalbum;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests: records local broadcasts, runs the services that the app
 * started, one after the other, and runs the main looper until something happens.
 */
final class AppHarness
{
    static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    /** The local broadcasts of these actions, as they arrive. */
    static List<Intent> listen(String... actions)
    {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions)
        {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static Intent last(List<Intent> received, String action)
    {
        Intent found = null;
        for (Intent intent : received)
        {
            if (action.equals(intent.getAction()))
            {
                found = intent;
            }
        }
        return found;
    }

    /** Handles the intent as Android hands it to an IntentService, then delivers the broadcasts. */
    static <T extends IntentService> T handle(Class<T> service, Intent intent)
    {
        T handled = Robolectric.buildIntentService(service, intent).create().handleIntent().destroy().get();
        idle();
        return handled;
    }

    /** Runs the services started so far, and those they start, in turn. */
    @SuppressWarnings("unchecked")
    static void runStartedServices() throws ClassNotFoundException
    {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null)
        {
            Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(service))
            {
                handle((Class<? extends IntentService>) service, intent);
            }
        }
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
        {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
