package com.galbetix.whocall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import com.galbetix.whocall.activity.MainActivity;
import com.galbetix.whocall.database.CountryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Build and start: AppInfo downloads the country list from the lookup service, and the search tab
 * shows the SIM country.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppHost {

    @Test
    public void searchTabShowsSimCountryFromDownloadedList() throws Exception {
        AppHost.setUpDevice("ru");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.waitForStartUp();

        assertFalse(CountryManager.isTableEmpty());
        assertEquals("Russia", ((TextView) activity.findViewById(R.id.chosenCountryText)).getText().toString());
        assertEquals("+7", ((TextView) activity.findViewById(R.id.chosenCountryCodeText)).getText().toString());

        // Opened again in the same process, with the list already loaded.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Russia", ((TextView) activity.findViewById(R.id.chosenCountryText)).getText().toString());
    }
}
