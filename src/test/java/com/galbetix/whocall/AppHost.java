package com.galbetix.whocall;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.android.vending.billing.BillingStandIn;
import com.galbetix.whocall.app.AppInfo;
import com.galbetix.whocall.database.DataBaseHelper;

import org.junit.After;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import devicestubs.DeviceProvider;
import lookupservice.LookupServer;

/**
 * The host's part for runs and tests: the lookup-service replacement on loopback with the
 * endpoint setting pointed at it, the SIM country, the device stand-in providers, and waiting for
 * the app's own start-up to finish. Tests extend it to have the service started and the host reset
 * after each test.
 */
public class AppHost {

    @BeforeClass
    public static void startHost() {
        startLookupService();
    }

    @After
    public void resetHost() throws Exception {
        LookupServer.setAvailable(true);
        reset();
    }

    /** Starts the lookup-service replacement; call before the application is created. */
    public static String startLookupService() {
        String url = LookupServer.start();
        System.setProperty("whocall.endpoint", url);
        return url;
    }

    /**
     * SIM country, the idle call state with the empty number a phone reports to a new listener, and
     * the contacts, call log and SMS providers a phone has.
     */
    public static void setUpDevice(String simCountry) {
        Context context = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimCountryIso(simCountry);
        // The shadow's setCallState keeps a number only while ringing, so the field is set itself.
        ReflectionHelpers.setField(shadowOf(tm), "incomingPhoneNumber", "");
        Robolectric.setupContentProvider(DeviceProvider.class, "com.android.contacts");
        Robolectric.setupContentProvider(DeviceProvider.class, "call_log");
        Robolectric.setupContentProvider(DeviceProvider.class, "sms");
    }

    /** Idles the main looper until the condition holds; fails after 20 s. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Waits until AppInfo has loaded the country list; the mask imports queued before it on the
     * serial AsyncTask executor are done by then.
     */
    public static void waitForStartUp() throws Exception {
        final AppInfo app = (AppInfo) RuntimeEnvironment.getApplication();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.isPhoneMasksDownloaded();
            }
        });
    }

    /**
     * Static fields outlive a test in this JVM while the next test gets a fresh application and
     * database files: once the start-up tasks are done with it, drop the database singleton and
     * the billing state a test set.
     */
    private static void reset() throws Exception {
        waitForStartUp();
        Field instance = DataBaseHelper.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        DataBaseHelper helper = (DataBaseHelper) instance.get(null);
        if (helper != null) {
            helper.close();
        }
        instance.set(null, null);
        BillingStandIn.setFullVersionBought(false);
    }
}
