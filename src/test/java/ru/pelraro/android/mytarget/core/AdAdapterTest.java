/*
 * Checks AdAdapter's request cycle against a local HTTP route chosen through ServerUrls.customUrl.
 * A load reports onLoad with a parsed model, a held model answers a non-forced request at once,
 * and a failing route is retried and then reported as an error. Each test points customUrl at
 * startLookupService() plus a route, initializes the adapter with config number 7, sets the
 * listener and requests. Listener callbacks append to mEvents, which the tests poll. tearDown
 * clears customUrl so later tests use the default URLs.
 */
package ru.pelraro.android.mytarget.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.galbetix.whocall.AppHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import ru.pelraro.android.mytarget.core.async.http.HttpRequest;
import ru.pelraro.android.mytarget.core.models.AdModel;
import ru.pelraro.android.mytarget.core.net.ServerUrls;

/**
 * AdAdapter loading an ad from the lookup-service replacement's ad route through the SDK stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class AdAdapterTest extends AppHost {

    private final AdAdapter mAdapter = new AdAdapter();
    /**
     * Callbacks land here in order, as "load" or as "error " followed by the message.
     */
    private final List<String> mEvents = new ArrayList<>();
    // Held here: the adapter keeps its listener weakly.
    private final AdAdapter.AdAdapterListener mListener = new AdAdapter.AdAdapterListener() {
        @Override
        public void onLoad() {
            mEvents.add("load");
        }

        @Override
        public void onError(String error) {
            mEvents.add("error " + error);
        }
    };

    @After
    public void tearDown() {
        ServerUrls.customUrl = null;
    }

    /**
     * customUrl is set before requestAd so the request goes to the local route, and the listener
     * is set before the request so the first callback is not missed.
     */
    private void start(String route, List<String> formats, CustomParams params) {
        ServerUrls.customUrl = startLookupService() + route;
        mAdapter.initialize(RuntimeEnvironment.getApplication(), new AdRequestConfig(7, formats, params));
        mAdapter.setListener(mListener);
        mAdapter.requestAd(false);
    }

    private void waitForEvents(final int count) throws Exception {
        AppHost.waitUntil(() -> mEvents.size() >= count);
    }

    @Test
    public void requestCarriesParamsAndLoadsModel() throws Exception {
        start("/ad/7/", Arrays.asList("standard", "fullscreen"),
                new CustomParams(new HashMap<String, String>() {{
                    put("partner", "whocall");
                    put("adman_ver", "1.0");
                }}));
        waitForEvents(1);

        assertEquals(Collections.singletonList("load"), mEvents);
        JSONObject query = mAdapter.getAdModel().getJson();
        assertEquals("whocall", query.getString("partner"));
        assertEquals("4.0.11", query.getString("adman_ver"));
        assertEquals("standard,fullscreen", query.getString("formats"));
        assertEquals(3, query.length());
    }

    @Test
    public void heldModelAnswersAtOnceAndForcedRequestAsksAgain() throws Exception {
        start("/ad/7/", null, null);
        waitForEvents(1);
        AdModel held = mAdapter.getAdModel();
        assertFalse(held.getJson().has("formats"));

        mAdapter.requestAd(false);
        assertEquals(2, mEvents.size());
        assertSame(held, mAdapter.getAdModel());

        mAdapter.requestAd(true);
        assertNull(mAdapter.getAdModel());
        waitForEvents(3);
        assertEquals(Arrays.asList("load", "load", "load"), mEvents);
        assertNotSame(held, mAdapter.getAdModel());
        assertEquals("4.0.11", mAdapter.getAdModel().getJson().getString("adman_ver"));
    }

    @Test
    public void failingEndpointIsTriedThreeTimesThenReportsError() throws Exception {
        start("/missing/", null, null);
        Field field = AdAdapter.class.getDeclaredField("httpRequest");
        field.setAccessible(true);
        HttpRequest running = (HttpRequest) field.get(mAdapter);

        // Asked again and again while it runs, retries included: nothing new starts.
        AppHost.waitUntil(() -> {
            if (!mEvents.isEmpty()) {
                return true;
            }
            mAdapter.requestAd(true);
            return false;
        });

        assertEquals(3, running.getAttemptCount());
        assertEquals(Collections.singletonList("error HTTP 404 from " + startLookupService() + "/missing/"), mEvents);
        assertNull(mAdapter.getAdModel());
        assertNull(field.get(mAdapter));
    }
}
