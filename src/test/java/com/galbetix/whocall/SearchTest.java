/*
 * Drives MainActivity's search tab through Robolectric as a user would, then checks which result
 * screen each lookup opens and what that screen shows. Before each test, setUp configures the
 * device for "ru", builds the activity and waits for start-up. The helpers type digits one at a
 * time, tap send and wait until an activity start is queued. The test then builds that result
 * activity from the captured Intent and flattens its visible text with texts() to compare it. The
 * rule tests at the end call FreeVersionLimits, AppInfo, Utils and CountryManager directly,
 * without the UI.
 */
package com.galbetix.whocall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;
import com.galbetix.whocall.activity.MainActivity;
import com.galbetix.whocall.activity.NoResultActivity;
import com.galbetix.whocall.activity.ResultActivity;
import com.galbetix.whocall.activity.ResultGoogleActivity;
import com.galbetix.whocall.activity.WebViewActivity;
import com.galbetix.whocall.app.AppInfo;
import com.galbetix.whocall.database.BlockHistoryManager;
import com.galbetix.whocall.database.CountryManager;
import com.galbetix.whocall.dto.BlockHistoryDBEntity;
import com.galbetix.whocall.dto.NotFoundInfo;
import com.galbetix.whocall.models.CountryInfo;
import com.galbetix.whocall.util.FreeVersionLimits;
import com.galbetix.whocall.util.Utils;
import com.galbetix.whocall.fragments.CountryDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import lookupservice.LookupServer;

/**
 * Number lookup from the search tab, driven as a user: country picker, mask hint, send, and the
 * result screens InfoSearchManager opens.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppHost {

    /**
     * Kept as a field so the preloader test can pause and resume the same activity instance.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Device setup runs before the activity is built, so the activity is created under the "ru"
     * setting. waitForStartUp then blocks until start-up work is done, so every test begins with
     * the country list loaded and Russia chosen.
     */
    @Before
    public void setUp() throws Exception {
        AppHost.setUpDevice("ru");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        AppHost.waitForStartUp();
    }

    /**
     * Reads the current text of any TextView-derived view on the main activity, such as the phone
     * field or the chosen-country labels.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Types digit by digit, as a keyboard does. */
    private void type(String digits) {
        // Appending one character at a time fires the field's text watchers after each digit, so
        // formatting and the mask hint update as they would on key presses.
        EditText input = (EditText) activity.findViewById(R.id.phoneInput);
        for (char c : digits.toCharArray()) {
            input.append(String.valueOf(c));
        }
    }

    /** Types the national number, taps send and returns the screen the answer opens. */
    private Intent send(String digits) throws Exception {
        // An empty string types nothing and taps send on whatever the field already holds, which
        // numberAskedBeforeTakesTheChosenMask relies on.
        type(digits);
        activity.findViewById(R.id.btnSend).performClick();
        // Polling with peek leaves the Intent queued. getNextStartedActivity then takes it off the
        // queue, so a later call sees only starts that happen after this one.
        AppHost.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The click only posts the dialog fragment transaction. Idling the main looper commits it, so
     * the fragment and its list exist when they are looked up by tag.
     */
    private ListView openCountryDialog() {
        activity.findViewById(R.id.chooseCountryLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CountryDialogFragment dialog = (CountryDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("CountryDialogFragment");
        return (ListView) dialog.getView().findViewById(R.id.countryList);
    }

    /**
     * The filter field sits in the list's parent view. Setting its text starts the filtering,
     * which may not apply at once, so the helper waits until the adapter holds exactly the
     * expected number of rows.
     */
    private void filter(final ListView list, String text, final int expected) throws Exception {
        ((EditText) ((View) list.getParent()).findViewById(R.id.countryEditText)).setText(text);
        listed(list, expected);
    }

    /**
     * Passes only when the adapter count equals expected exactly; a larger or smaller count keeps
     * the wait going.
     */
    private static void listed(final ListView list, final int expected) throws Exception {
        AppHost.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == expected;
            }
        });
    }

    /**
     * Requires the filter to narrow the list to a single row, then taps row 0. For example,
     * "united" must leave only the United States.
     */
    private void pickCountry(String filter) throws Exception {
        ListView list = openCountryDialog();
        filter(list, filter, 1);
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a fresh row view from the adapter instead of reading on-screen children, so it works
     * before the list is laid out. The result is name, a space, then code, e.g. "Russia +7".
     */
    private static String rowText(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.countryName)).getText() + " "
                + ((TextView) row.findViewById(R.id.countryCode)).getText();
    }

    /**
     * Walks the tree depth-first and appends each visible TextView's text followed by '|'. A view
     * that isn't VISIBLE returns an empty string, so its whole subtree is dropped. Buttons and
     * EditTexts extend TextView, so their text is collected too.
     */
    private static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /**
     * Six countries are listed here. "rus" leaves only Russia, "+7" leaves Kazakhstan then Russia,
     * and "+1" leaves two rows whose second is the United States. Typing "123" first shows that
     * picking a country empties the phone field.
     */
    @Test
    public void countryPickerFiltersAndPicks() throws Exception {
        type("123");
        ListView list = openCountryDialog();
        filter(list, "rus", 1);
        assertEquals("Russia +7", rowText(list, 0));
        ((CountryDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CountryDialogFragment"))
                .getDialog().onBackPressed();
        // Back dismisses the dialog, and idling lets the dismissal finish, so the next open shows
        // the list again from scratch.
        shadowOf(Looper.getMainLooper()).idle();
        list = openCountryDialog();
        // All six rows are back, so the earlier "rus" filter was not kept across reopening.
        listed(list, 6);
        filter(list, "+7", 2);
        assertEquals("Kazakhstan +7", rowText(list, 0));
        assertEquals("Russia +7", rowText(list, 1));
        ((View) list.getParent()).findViewById(R.id.clearCountryImage).performClick();
        // The clear button has emptied the filter; the wait confirms all six rows return.
        filter(list, "", 6);
        filter(list, "+1", 2);
        list.performItemClick(null, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("United States", text(R.id.chosenCountryText));
        assertEquals("+1", text(R.id.chosenCountryCodeText));
        assertEquals("", text(R.id.phoneInput));
    }

    /**
     * With Russia chosen at start-up, the code 495 gives region and city Moscow. After switching
     * to the United States, 212 gives New York, New York City.
     */
    @Test
    public void maskHintShowsRegionAndCity() throws Exception {
        type("495");
        assertEquals("Moscow, Moscow", text(R.id.country));
        pickCountry("united");
        type("212");
        assertEquals("New York, New York City", text(R.id.country));
    }

    @Test
    public void shortNumberIsRefused() {
        type("12");
        activity.findViewById(R.id.btnSend).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.wrongNumber), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * The national number is shown with 7 prepended. In the free version City holds the hidden
     * placeholder, while Name, Region, Operator and Country show real values. The offer's positive
     * button buys nothing here: the not-bought toast appears and the bought flag stays false.
     */
    @Test
    public void knownNumberFreeVersionHidesPaidFieldsAndOffersFullVersion() throws Exception {
        Intent intent = send("4951234567");
        // The latest dialog is still showing when the result screen's Intent is queued; send does
        // not wait for it to close.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(ResultActivity.class.getName(), intent.getComponent().getClassName());
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
        String screen = texts(result.findViewById(R.id.resultList));
        assertTrue(screen, screen.startsWith("74951234567|Name|City Courier Service|Region|Moscow|"
                + "Operator|Rostelecom|Country|Russia|"));
        assertTrue(screen, screen.contains("City|" + result.getString(R.string.result_hidden_value)));
        result.findViewById(R.id.wantMoreButton).performClick();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(result.getString(R.string.full_version_not_bought), ShadowToast.getTextOfLatestToast());
        assertFalse(BillingStandIn.isFullVersionBought());
    }

    /**
     * Setting the bought flag before sending makes every field show its real value and hides the
     * want-more button.
     */
    @Test
    public void knownNumberFullVersionShowsEveryField() throws Exception {
        BillingStandIn.setFullVersionBought(true);
        Intent intent = send("4951234567");
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
        String screen = texts(result.findViewById(R.id.resultList));
        assertTrue(screen, screen.contains("City|Moscow|"));
        assertFalse(screen, screen.contains(result.getString(R.string.result_hidden_value)));
        assertEquals(View.GONE, result.findViewById(R.id.wantMoreButton).getVisibility());
    }

    /**
     * For a number the lookup doesn't know, with the United States chosen, ResultGoogleActivity
     * opens. Its first row holds the number, region and country, and the next row holds a web
     * page's title, snippet and link. Tapping position 1 opens that link with ACTION_VIEW.
     */
    @Test
    public void unknownNumberListsTheWebPagesThatMentionIt() throws Exception {
        pickCountry("united");
        Intent intent = send("2125550187");
        assertEquals(ResultGoogleActivity.class.getName(), intent.getComponent().getClassName());
        ResultGoogleActivity result = Robolectric.buildActivity(ResultGoogleActivity.class, intent).setup().get();
        ListView list = (ListView) result.findViewById(R.id.resultList);
        assertEquals("+12125550187|Region:|New York|Country:|United States|Unknown caller +1 212 555 0187 - New York|"
                + "Several people report calls from +1 212 555 0187 asking about a survey.|"
                + "https://callers.example.net/us/12125550187|", texts(list));
        list.performItemClick(null, 1, 0);
        Intent browser = shadowOf(result).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://callers.example.net/us/12125550187", browser.getDataString());
    }

    @Test
    public void numberNobodyKnowsShowsOfflineData() throws Exception {
        Intent intent = send("3430001122");
        assertEquals(NoResultActivity.class.getName(), intent.getComponent().getClassName());
        NoResultActivity result = Robolectric.buildActivity(NoResultActivity.class, intent).setup().get();
        String screen = texts(result.findViewById(R.id.resultList));
        assertTrue(screen, screen.startsWith("+7343 000-11-22|"));
        assertTrue(screen, screen.contains("Sverdlovsk Oblast|"));
        assertTrue(screen, screen.contains("Yekaterinburg|"));
        assertTrue(screen, screen.contains("Russia|"));
        View divider = result.findViewById(R.id.want_more_buttin_divider);
        assertEquals(View.VISIBLE, divider.getVisibility());
        assertEquals(result.findViewById(R.id.wantMoreButton).getParent(), divider.getParent());
    }

    @Test
    public void unreachableServiceShowsNoResult() throws Exception {
        LookupServer.setAvailable(false);
        Intent intent = send("9123456789");
        assertEquals(NoResultActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void numberAskedBeforeTakesTheChosenMask() throws Exception {
        type("4950000001");
        activity.findViewById(R.id.btnSend).performClick();
        AppHost.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(activity).getNextStartedActivity() != null;
            }
        });
        Intent intent = send("");
        assertEquals(ResultActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("phone,count,country,region,city", keys(intent));
        assertEquals("Moscow", intent.getStringExtra("region"));
        assertEquals("Moscow", intent.getStringExtra("city"));
    }

    /**
     * Key names are stored as extras "key0", "key1" and so on. The loop is bounded by the total
     * extras count, which includes the value extras, and skips indexes with no slot. Names are
     * joined with commas in index order, e.g. "phone,count,country".
     */
    private static String keys(Intent intent) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < intent.getExtras().size(); i++) {
            if (intent.hasExtra("key" + i)) {
                sb.append(sb.length() == 0 ? "" : ",").append(intent.getStringExtra("key" + i));
            }
        }
        return sb.toString();
    }

    @Test
    public void shareSendsTheFreeFieldsByEmail() throws Exception {
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, send("4951234567")).setup().get();
        result.findViewById(R.id.shareResultButton).performClick();
        Intent mail = shadowOf(result).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Who is calling from 74951234567", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(text, text.startsWith("Phone: 74951234567\nName: City Courier Service\nRegion: Moscow\n"));
        assertFalse(text, text.contains("Rostelecom"));
        assertTrue(text, text.contains(result.getString(R.string.sending_email_free_version_bottom)));
    }

    @Test
    public void internetSearchOpensTheWebSearch() throws Exception {
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, send("4951234567")).setup().get();
        result.findViewById(R.id.internetSearchButton).performClick();
        Intent intent = shadowOf(result).getNextStartedActivity();
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("http://www.google.com/search?q=74951234567",
                shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void preloaderShowsOnSendAndListTapAndCancelKeepsLateAnswerOut() throws Exception {
        // A number only the web search knows: its screen opens after a second request, which the
        // first answer sends, so the cancel is always in before that screen's answer.
        type("9165551234");
        // The preloader is a ProgressDialog shown as soon as send is tapped, before any answer
        // arrives.
        activity.findViewById(R.id.btnSend).performClick();
        Dialog preloader = ShadowDialog.getLatestDialog();
        assertTrue(preloader instanceof ProgressDialog && preloader.isShowing());
        preloader.cancel();
        // Idles the main looper with short sleeps for 1.5 seconds, giving background answers time
        // to land. After the cancel, none of them may start a result activity.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A block-history entry gives the third tab a row. Tapping that row shows the same
        // preloader again, and a pause/resume round trip, not an answer, is what closes it here.
        BlockHistoryDBEntity blocked = new BlockHistoryDBEntity();
        blocked.setPhone("+79123456789");
        blocked.setDate("01/02 10:00");
        BlockHistoryManager.add(blocked);
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(2).select();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(preloader.isShowing());
        controller.pause().resume();
        assertFalse(preloader.isShowing());
    }

    @Test
    public void rulesOfFreeVersionLimits() {
        AppInfo app = (AppInfo) activity.getApplication();
        List<String> all = Arrays.asList("phone", "name", "region", "operator", "city", "type", "point", "count");
        assertEquals(Arrays.asList("phone", "name", "region"),
                FreeVersionLimits.removeUnnecessaryKeys(new ArrayList<>(all), app));
        Bundle info = new Bundle();
        info.putString("operator", "MTS");
        info.putString("city", "Moscow");
        List<String> keys = new ArrayList<>(all);
        Bundle hidden = FreeVersionLimits.hideFieldsInFreeVersion(info, keys, app);
        assertEquals("MTS", hidden.getString("operator"));
        assertEquals(app.getString(R.string.result_hidden_value), hidden.getString("city"));
        assertEquals(5, keys.size());
        assertFalse(FreeVersionLimits.isPhoneInfoForFullVersionFound(Arrays.asList("phone", "name", "region", "count")));
        assertTrue(FreeVersionLimits.isPhoneInfoForFullVersionFound(Arrays.asList("phone", "operator")));
        BillingStandIn.setFullVersionBought(true);
        assertEquals(all.subList(0, 5), FreeVersionLimits.removeUnnecessaryKeys(new ArrayList<>(all), app));
    }

    @Test
    public void rulesOfCountryMasksAndOfflineInfo() {
        assertEquals("RU", AppInfo.getPhoneMaskByFirstDigits("+7").getCc());
        assertEquals("RU", AppInfo.getPhoneMaskByFirstDigits("+7 912 345-67-89").getCc());
        assertEquals("UA", AppInfo.getPhoneMaskByFirstDigits("380441234567").getCc());
        assertEquals("US", AppInfo.getPhoneMaskByFirstDigits("12125550123").getCc());
        assertNull(AppInfo.getPhoneMaskByFirstDigits("0123"));
        assertEquals("Kazakhstan", AppInfo.getPhoneMaskByCode("kz").getCountry());
        assertNull(AppInfo.getPhoneMaskByCode("xx"));

        NotFoundInfo moscow = Utils.getOfflineInfo("+74951234567");
        assertEquals("Moscow", moscow.getRegion());
        assertEquals("Moscow", moscow.getCity());
        assertEquals("495", moscow.getNationalMask().getMask());
        assertEquals("MTS", Utils.getOfflineInfo("+79121234567").getOperator());
        assertEquals("Kyiv", Utils.getOfflineInfo("+380441234567").getCity());
        assertEquals("New York", Utils.getOfflineInfo("2125550187").getRegion());
        assertNull(Utils.getOfflineInfo("+79990000000").getNationalMask());
    }

    @Test
    public void rulesOfCountryFilterAndNationalPart() {
        Cursor cursor = CountryManager.getCountryList("+38");
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        CountryInfo ukraine = CountryManager.getFromCursor(cursor);
        cursor.close();
        assertEquals("+380", ukraine.getCleanMask());
        assertEquals("(##)###-##-##", ukraine.getNational());
        assertEquals(1, CountryManager.getCountryList("KAZ").getCount());
        assertEquals("(###)###-##-##", CountryManager.getCountryByCode("ru").getNational());
        assertNull(CountryManager.getCountryByCode("xx").getCc());
    }

    @Test
    public void foundIntentIndexesServerCountryAndOfflineFields() throws Exception {
        Intent intent = send("4951234567");
        assertEquals("phone,name,region,operator,count,country,region,city", keys(intent));
        assertEquals("Moscow", intent.getStringExtra("city"));
        assertEquals("Russia", intent.getStringExtra("country"));
    }
}
