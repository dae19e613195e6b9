/*
 * Robolectric tests that drive calls, SMS and blocking end to end against a fresh application in
 * each test, with AppHost starting the lookup-service replacement once per class and dropping the
 * database singleton and billing state after each test. Each test starts with device(), then seeds
 * the phone's providers or the app's tables through insert, block, history and cache. Activities
 * come from main(tab), which waits for start-up imports before picking a tab. Dialogs are driven
 * through whichever AlertDialog was shown last with item and ok, and the main looper is idled
 * after UI steps so posted work has run before asserting. Popups are read as the view added to the
 * window manager last.
 */
package com.galbetix.whocall;

import static android.telephony.TelephonyManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.galbetix.whocall.activity.*;
import com.galbetix.whocall.database.*;
import com.galbetix.whocall.dto.*;
import com.galbetix.whocall.service.*;
import com.galbetix.whocall.util.PrefUtils;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.text.SimpleDateFormat;
import java.util.*;

import lookupservice.LookupServer;

/**
 * Calls, SMS and blocking, driven through MainActivity, BlockListActivity and the receivers and
 * services the manifest registers, with the device stand-in providers holding the phone's data;
 * then the rules these rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsBlockingTest extends AppHost {

    /**
     * Two +7 numbers used throughout; when it is reachable, the lookup-service replacement answers
     * for IVAN with the name Ivan Petrov, region Sverdlovsk Oblast and operator MTS.
     */
    private static final String IVAN = "+79123456789";
    private static final String MOSCOW = "+74951234567";
    /**
     * Extra under which the permission request carries its permission names; answerPermissions
     * derives the results extra from it by replacing NAMES with RESULTS.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    /**
     * Set by device(), so every helper that reads it needs device() to have run first in the test.
     */
    private Application app;

    @Test
    public void historyTabListsCallsAndSmsOncePermitted() throws Exception {
        // The default zone is JVM-wide, so it is saved here and restored in finally for the tests
        // that follow.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            long now = System.currentTimeMillis();
            device();
            // Call log types follow CallLog.Calls: 1 incoming, 2 outgoing, 3 missed. IVAN's call
            // two hours back lasted 65 s, shown as 01:05, and its row shows the log's own name,
            // Ivan, not the contact name.
            insert("call_log/calls", "number", IVAN, "name", "Ivan", "type", 1, "date", now - 7200000, "duration", 65);
            insert("call_log/calls", "number", MOSCOW, "type", 3, "date", now - 3600000, "duration", 0);
            insert("com.android.contacts/phone_lookup", "number", IVAN, "display_name", "Ivan Contact");
            MainActivity a = main(1);
            // Denying the first request shows the snackbar instead of the list.
            answerPermissions(a, PackageManager.PERMISSION_DENIED);
            assertEquals("Permissions were not granted", text(a.getWindow().getDecorView(), R.id.snackbar_text));
            Spinner spinner = (Spinner) a.findViewById(R.id.historySpinner);
            // Picking another history type asks for permissions again, and that is the request
            // answerPermissions reads and grants next.
            spinner.setSelection(1);
            idle();
            answerPermissions(a, PackageManager.PERMISSION_GRANTED);
            ListView list = (ListView) a.findViewById(android.R.id.list);
            // The list has one header, so the cursor adapter is unwrapped to see when its loader
            // has delivered; list counts include the header, so 1 means no rows and child 1 is the
            // first row.
            CursorAdapter rows = (CursorAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
            AppHost.waitUntil(() -> rows.getCursor() != null);
            // Selection 1 shows SMS only, and with no SMS yet only the header counts.
            assertEquals(1, list.getCount());

            spinner.setSelection(0);
            // Selection 0 lists the two calls newest first, so MOSCOW's missed call an hour back
            // comes before IVAN's.
            AppHost.waitUntil(() -> list.getCount() == 3);
            assertRow(list.getChildAt(1), MOSCOW, "Duration: 00:00", "1 hour ago", R.drawable.ic_call_missed);
            assertRow(list.getChildAt(2), "Ivan", "Duration: 01:05", "2 hours ago", R.drawable.ic_call_in);
            spinner.setSelection(1);
            AppHost.waitUntil(() -> list.getCount() == 1);
            // An outgoing call added while SMS are shown must not appear; a second of idling gives
            // the list time to requery before the count is checked again.
            insert("call_log/calls", "number", IVAN, "type", 2, "date", now, "duration", 5);
            long end = System.currentTimeMillis() + 1000;
            AppHost.waitUntil(() -> System.currentTimeMillis() > end);
            assertEquals(1, list.getCount());

            // An SMS does appear, named from the contacts provider and with its body in the detail
            // field; its time text is not checked.
            insert("sms/inbox", "address", IVAN, "date", now, "body", "Hello");
            AppHost.waitUntil(() -> list.getCount() == 2);
            idle();
            assertRow(list.getChildAt(1), "Ivan Contact", "Hello", null, R.drawable.number_found_send_by_email);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void historyRowLooksUpAndItsDialogWritesOrBlocks() throws Exception {
        device();
        insert("call_log/calls", "number", IVAN, "type", 1, "date", 1000, "duration", 5);
        shadowOf(app).grantPermissions("android.permission.READ_CALL_LOG", "android.permission.READ_CONTACTS",
                "android.permission.READ_SMS", "android.permission.CALL_PHONE");
        MainActivity a = main(1);
        ListView list = (ListView) a.findViewById(android.R.id.list);
        AppHost.waitUntil(() -> list.getCount() == 2);
        View row = list.getChildAt(1);

        // Clicking a row looks the number up and opens ResultActivity only once the answer
        // arrives, hence the wait; the name comes from the lookup-service replacement.
        list.performItemClick(row, 1, 0);
        AppHost.waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent found = shadowOf(a).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), found.getComponent().getClassName());
        assertEquals("Ivan Petrov", found.getStringExtra("name"));

        // The row's icon opens a menu whose item 0 calls and item 1 writes an SMS.
        click(row, R.id.last_call_item_iv);
        item(0);
        assertStarted(Intent.ACTION_CALL, "tel:" + IVAN);
        click(row, R.id.last_call_item_iv);
        item(1);
        assertStarted(Intent.ACTION_SENDTO, "smsto:" + IVAN);

        // Long-click item 2 asks first: nothing is blocked until OK, and then the number is on
        // both the call and the SMS list.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 1, 0);
        item(2);
        assertTrue(BlockManager.getBlockList().isEmpty());
        ok();
        assertEquals("[" + IVAN + "]", BlockManager.getBlockCallListString().toString());
        assertEquals("[" + IVAN + "]", BlockManager.getBlockSmsListString().toString());
    }

    @Test
    public void blockListScreenChangesNumbersAndKeepsSettings() throws Exception {
        device();
        insert("com.android.contacts/phone_lookup", "number", IVAN, "display_name", "Ivan Contact");
        // Flags are calls then SMS: IVAN both, MOSCOW calls only. Rows show the contact name where
        // the contacts provider has one, else the number, and the state text follows
        // getBlockState's indexes.
        block(IVAN, 1, 1);
        block(MOSCOW, 1, 0);
        MainActivity main = main(2);
        click(main.getWindow().getDecorView(), R.id.block_history_tv);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(BlockListActivity.class.getName(), intent.getComponent().getClassName());
        BlockListActivity a = Robolectric.buildActivity(BlockListActivity.class, intent).setup().get();
        ListView list = (ListView) a.findViewById(android.R.id.list);
        assertBlocked(list, 0, "Ivan Contact", "Calls and SMS");
        assertBlocked(list, 1, MOSCOW, "Calls only");

        click(list.getAdapter().getView(0, null, list), R.id.item_blocked_iv);
        // Item 2 makes IVAN SMS only, so only MOSCOW stays on the call list; on the next row item
        // 3 deletes MOSCOW, leaving one row.
        item(2);
        assertBlocked(list, 0, "Ivan Contact", "SMS only");
        assertEquals("[" + MOSCOW + "]", BlockManager.getBlockCallListString().toString());
        click(list.getAdapter().getView(1, null, list), R.id.item_blocked_iv);
        item(3);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("[" + IVAN + "]", BlockManager.getBlockSmsListString().toString());

        View screen = a.getWindow().getDecorView();
        // Each rule setting stores 0 when item 0 is picked and 1 for item 1; 0 shows as Block and
        // 1 as Don't block, and Don't block also empties first_digits.
        click(screen, R.id.item_block_by_first);
        item(0);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("7912");
        ok();
        click(screen, R.id.item_block_unknown);
        assertEquals("Block numbers not in contacts", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        item(0);
        click(screen, R.id.item_block_by_country);
        item(0);
        idle();
        // The country picker is a support DialogFragment; typing Russia narrows its list to one
        // entry, and picking that saves +7, later shown as "Russia, +7".
        View countries = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("CountryDialogFragment")).getView();
        ((EditText) countries.findViewById(R.id.countryEditText)).setText("Russia");
        ListView countryList = (ListView) countries.findViewById(R.id.countryList);
        AppHost.waitUntil(() -> countryList.getCount() == 1);
        countryList.performItemClick(null, 0, 0);
        assertEquals("+7", PrefUtils.getPrefString(app, "country_code"));
        assertEquals("7912 0 0 0", PrefUtils.getPrefString(app, "first_digits") + " " + PrefUtils.getPrefInt(app,
                "block_by_first") + " " + PrefUtils.getPrefInt(app, "block_unknown") + " " + PrefUtils.getPrefInt(
                app, "block_by_country"));

        // A freshly built BlockListActivity shows the saved values, so the settings are read back
        // from preferences and not from the first screen.
        screen = Robolectric.buildActivity(BlockListActivity.class, intent).setup().get().getWindow().getDecorView();
        assertEquals("7912", text(screen, R.id.item_block_by_first_tv));
        assertEquals("Block", text(screen, R.id.item_block_unknown_tv));
        assertEquals("Russia, +7", text(screen, R.id.item_block_by_country_tv));
        click(screen, R.id.item_block_by_first);
        item(1);
        assertEquals("Don't block", text(screen, R.id.item_block_by_first_tv));
        assertEquals("", PrefUtils.getPrefString(app, "first_digits"));
        assertEquals(1, PrefUtils.getPrefInt(app, "block_by_first"));

        // Leaving the block list returns to MainActivity, whose tab 0 holds the number input.
        a.onBackPressed();
        tab(main, 0);
        assertNotNull(main.findViewById(R.id.phoneInput));
    }

    @Test
    public void blockedTabShowsHistoryRowsAndTheirDialog() throws Exception {
        device();
        // Ten calls with distinct dates 01/00 to 01/09, so the history keeps all ten, then one SMS
        // with a later date.
        for (int i = 0; i < 10; i++) {
            history(MOSCOW, 0, "01/0" + i + " 10:00", null);
        }
        history(IVAN, 1, "02/01 10:00", "Buy now");
        MainActivity a = main(2);
        ListView list = (ListView) a.findViewById(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        // Eleven rows plus the footer that clears the history; the SMS, with the latest date,
        // comes first.
        assertEquals(12, rows.getCount());
        View sms = rows.getView(0, null, list);
        assertEquals("02/01 10:00", text(sms, R.id.item_blocked_history_time_tv));
        assertEquals(R.drawable.number_found_send_by_email, drawable(sms, R.id.item_blocked_type_iv));
        assertEquals(R.drawable.ic_call_in, drawable(rows.getView(1, null, list), R.id.item_blocked_type_iv));

        // The row's menu: item 0 calls, 1 writes an SMS, 3 shows the SMS text, and 2 deletes after
        // OK, dropping the row from both the list and the table.
        click(sms, R.id.item_blocked_iv);
        item(0);
        assertStarted(Intent.ACTION_CALL, "tel:" + IVAN);
        click(sms, R.id.item_blocked_iv);
        item(1);
        assertStarted(Intent.ACTION_SENDTO, "smsto:" + IVAN);
        click(sms, R.id.item_blocked_iv);
        item(3);
        assertEquals("Buy now", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        click(sms, R.id.item_blocked_iv);
        item(2);
        ok();
        assertEquals(11, rows.getCount());
        assertEquals(10, BlockHistoryManager.read().size());
        assertEquals(MOSCOW, text(rows.getView(0, null, list), R.id.item_blocked_phone_tv));

        // The footer clears the whole history, leaving the footer as the only list entry.
        shadowOf(list).getFooterViews().get(0).performClick();
        assertEquals(1, rows.getCount());
        assertTrue(BlockHistoryManager.read().isEmpty());

        // Once closed, the notice on the blocked tab stays hidden after switching tabs away and
        // back.
        View notice = a.findViewById(R.id.include_block);
        assertEquals(View.VISIBLE, notice.getVisibility());
        click(notice, R.id.closeNotificationImageView);
        assertEquals(View.GONE, notice.getVisibility());
        tab(a, 1);
        tab(a, 2);
        assertEquals(View.GONE, a.findViewById(R.id.include_block).getVisibility());
    }

    @Test
    public void ringingShowsPopupFromLookupCacheOrMasks() throws Exception {
        device();
        // Building MainActivity twice still gives a single started service per ring.
        main(0);
        main(0);
        setCallState(CALL_STATE_RINGING, IVAN);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(IncomingCallService.class.getName(), intent.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
        View popup = popup(intent);
        // The lookup answer gives name and region; the number is shown with 8 in place of +7, so
        // +79123456789 becomes 89123456789.
        assertPopup(popup, "Ivan Petrov", "Sverdlovsk Oblast", "89123456789");
        assertEquals("MTS", text(popup, R.id.operatorLabel));
        assertEquals(View.VISIBLE, popup.findViewById(R.id.searchContainer).getVisibility());

        // With a contact added and the lookup replacement down, and then with no active network,
        // the name comes from contacts while the region is still filled in.
        insert("com.android.contacts/phone_lookup", "number", IVAN, "display_name", "Ivan Contact");
        LookupServer.setAvailable(false);
        assertPopup(popup(intent), "Ivan Contact", "Sverdlovsk Oblast", "89123456789");
        LookupServer.setAvailable(true);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertPopup(popup(intent), "Ivan Contact", "Sverdlovsk Oblast", "89123456789");

        // The network is still off, so MOSCOW, never looked up, is answered from the offline
        // masks: the number itself is the name, region and city are Moscow, and the web search
        // part is hidden.
        popup = popup(new Intent(intent).putExtra(IncomingCallService.EXTRA_INCOMING_NUMBER, MOSCOW));
        assertPopup(popup, MOSCOW, "Moscow", "84951234567");
        assertEquals("Moscow", text(popup, R.id.cityLabel));
        assertEquals(View.GONE, popup.findViewById(R.id.searchContainer).getVisibility());
    }

    @Test
    public void popupClosesSearchesMovesAndDropsOldCache() throws Exception {
        device();
        main(0);
        setCallState(CALL_STATE_RINGING, IVAN);
        Intent intent = shadowOf(app).getNextStartedService();
        // Kept as a controller so the test can check the self-stop and then destroy the service.
        ServiceController<IncomingCallService> controller =
                Robolectric.buildService(IncomingCallService.class, intent).create().startCommand(0, 1);
        View popup = popupView();
        AppHost.waitUntil(() -> popup.getVisibility() == View.VISIBLE);

        // Search swaps the info part for the web view, and the back arrow swaps them back.
        click(popup, R.id.popupSearch);
        assertEquals(View.GONE, popup.findViewById(R.id.popupInfoContainer).getVisibility());
        assertEquals(View.VISIBLE, popup.findViewById(R.id.popupWebViewContainer).getVisibility());
        click(popup, R.id.arrowBack);
        assertEquals(View.VISIBLE, popup.findViewById(R.id.popupInfoContainer).getVisibility());
        assertEquals(View.GONE, popup.findViewById(R.id.popupWebViewContainer).getVisibility());

        View handle = popup.findViewById(R.id.dropDownView);
        long t = SystemClock.uptimeMillis();
        // The pointer moves 60 px down on the drag handle and the window's y must read 30
        // afterwards; the next popup opens at the same y, so the position is kept.
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 40, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 5, 100, 0));
        assertEquals(30, ((WindowManager.LayoutParams) popup.getLayoutParams()).y);

        // Close stops the service itself; destroying it then removes the popup from the window
        // manager.
        click(popup, R.id.popupClose);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        assertFalse(windowManager().getViews().contains(popup));
        WebView web = (WebView) popup.findViewById(R.id.popupWebView);
        // A page that finishes loading after the popup is gone must not throw.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        // The call ending stops the popup service.
        setCallState(CALL_STATE_IDLE, IVAN);
        assertEquals(intent.getComponent(), shadowOf(app).getNextStoppedService().getComponent());

        // A 40-day-old MOSCOW row is dropped when the next popup starts, while IVAN's row cached
        // by this test's lookup stays.
        cache(MOSCOW, 40);
        View next = popup(intent);
        assertEquals(30, ((WindowManager.LayoutParams) next.getLayoutParams()).y);
        assertNull(CacheManager.getCache(MOSCOW));
        assertNotNull(CacheManager.getCache(IVAN));
    }

    @Test
    public void blockedSenderSmsIsStoppedRecordedAndNotified() throws Exception {
        device();
        block(IVAN, 0, 1);
        // Here 1 turns on the blocked-SMS notification, unlike the block rules, where 0 means
        // block.
        PrefUtils.saveIntPref(app, "block_notification", 1);
        List<String> passed = new ArrayList<>();
        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        // Priority -1 runs this receiver after SmsReceiver in the ordered broadcast, so it only
        // records messages SmsReceiver did not abort; each message's tag extra names it.
        filter.setPriority(-1);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                passed.add(intent.getStringExtra("tag"));
            }
        }, filter);

        sms(IVAN, "blocked");
        sms(MOSCOW, "other");
        assertEquals("[other]", passed.toString());
        // Only the blocked message starts SmsService; running it records a type 1 row with the
        // message text and posts the notification.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SmsService.class.getName(), intent.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
        Robolectric.buildService(SmsService.class, intent).create().startCommand(0, 1);
        BlockHistoryDBEntity row = BlockHistoryManager.read().get(0);
        assertEquals(IVAN + " 1 Hi", row.getPhone() + " " + row.getType() + " " + row.getContent());
        Notification notification = shadowOf((NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("SMS blocked", notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void bootRegistersCallListenerAndStartsPushService() throws Exception {
        device();
        // With no activity created, the boot broadcast starts PushService and registers the call
        // listener, so a ring alone starts the popup service.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(PushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        setCallState(CALL_STATE_RINGING, IVAN);
        assertEquals(IncomingCallService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void menuSwitchesPopupAndBlockNotification() throws Exception {
        device();
        MainActivity a = main(0);
        Menu menu = ((Toolbar) a.findViewById(R.id.action_bar)).getMenu();
        // The popup is on and the block notification off by default; with the popup switched off a
        // ring starts no service, and switching it back leaves showPopup at 0.
        assertTrue(menu.findItem(R.id.menu_show_popup).isChecked());
        assertFalse(menu.findItem(R.id.menu_block_notification).isChecked());
        menu.performIdentifierAction(R.id.menu_show_popup, 0);
        menu.performIdentifierAction(R.id.menu_block_notification, 0);
        assertEquals(1, PrefUtils.getPrefInt(app, "block_notification"));
        setCallState(CALL_STATE_RINGING, IVAN);
        assertNull(shadowOf(app).getNextStartedService());
        menu.performIdentifierAction(R.id.menu_show_popup, 0);
        assertEquals(0, PrefUtils.getPrefInt(app, "showPopup"));
    }

    @Test
    public void blockManagerListsFollowTheFlags() {
        device();
        block(IVAN, 1, 1);
        // A second, flagless add of IVAN leaves both lists as the first add set them.
        block(IVAN, 0, 0);
        block(MOSCOW, 0, 1);
        assertEquals("[" + IVAN + "]", BlockManager.getBlockCallListString().toString());
        assertEquals("[" + IVAN + ", " + MOSCOW + "]", BlockManager.getBlockSmsListString().toString());
        // Clearing the SMS flag and updating makes IVAN's state 1, calls only, and takes it off
        // the SMS list; deleting by id then empties the call list.
        BlockDBEntity ivan = BlockManager.getBlockList().get(0);
        ivan.setBlock_sms(0);
        BlockManager.updateBlockState(ivan);
        assertEquals(1, BlockManager.getBlockList().get(0).getBlockState());
        assertEquals("[" + MOSCOW + "]", BlockManager.getBlockSmsListString().toString());
        BlockManager.deleteBlockedNumber(ivan.getId());
        assertTrue(BlockManager.getBlockCallListString().isEmpty());
    }

    @Test
    public void blockHistoryKeepsOneRowPerPhoneTypeAndDateNewestFirst() {
        device();
        // add returns false for a row equal in phone, type and date; another type or phone makes a
        // new row. With equal dates, the last added is read first.
        assertTrue(history(IVAN, 0, "01/01 10:00", null));
        assertFalse(history(IVAN, 0, "01/01 10:00", null));
        assertTrue(history(IVAN, 1, "01/01 10:00", "Hi"));
        assertTrue(history(MOSCOW, 0, "01/01 10:00", null));
        List<BlockHistoryDBEntity> rows = BlockHistoryManager.read();
        assertEquals(3, rows.size());
        assertEquals(MOSCOW, rows.get(0).getPhone());
        assertEquals(1, rows.get(1).getType());
    }

    @Test
    public void cacheDropsRowsOlderThanAboutAMonth() {
        device();
        // Ages on either side of the cut: 32 days back is dropped, 29 kept.
        cache(IVAN, 32);
        cache(MOSCOW, 29);
        CacheManager.clearOldCache();
        assertNull(CacheManager.getCache(IVAN));
        assertNotNull(CacheManager.getCache(MOSCOW));
    }

    @Test
    public void callStateListenerStartsPopupOnRingingAndStopsItAfter() {
        device();
        // Both rules are on (0), and IVAN's digits start with 7 and 7912, yet ringing still starts
        // the popup with the number. The first IDLE with an empty number stops nothing, while
        // OFFHOOK and the later IDLE each stop it.
        PrefUtils.saveIntPref(app, "block_by_country", 0);
        PrefUtils.saveStringPref(app, "country_code", "+7");
        PrefUtils.saveIntPref(app, "block_by_first", 0);
        PrefUtils.saveStringPref(app, "first_digits", "7912");
        CallStateListener listener = new CallStateListener(app);
        listener.onCallStateChanged(CALL_STATE_IDLE, "");
        assertNull(shadowOf(app).getNextStoppedService());
        listener.onCallStateChanged(CALL_STATE_RINGING, IVAN);
        assertEquals(IVAN, shadowOf(app).getNextStartedService().getStringExtra(IncomingCallService.EXTRA_INCOMING_NUMBER));
        listener.onCallStateChanged(CALL_STATE_OFFHOOK, IVAN);
        assertNotNull(shadowOf(app).getNextStoppedService());
        listener.onCallStateChanged(CALL_STATE_IDLE, IVAN);
        assertNotNull(shadowOf(app).getNextStoppedService());
    }

    private void device() {
        app = RuntimeEnvironment.getApplication();
        AppHost.setUpDevice("ru");
        PrefUtils.saveConfirmation(app);
    }

    private MainActivity main(int tab) throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the start-up mask imports and country list before any tab is used.
        AppHost.waitForStartUp();
        tab(a, tab);
        return a;
    }

    private static void tab(MainActivity a, int tab) {
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(tab).select();
        // Idling runs the tab's work queued on the main looper.
        idle();
    }

    /** The permission screen's answer, returned to the activity the way the system returns it. */
    private void answerPermissions(MainActivity a, int result) {
        // The activity's permission request is the next activity started for result; reading it
        // also takes it off the shadow's queue.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(NAMES);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Granting through the shadow keeps later permission checks in step with the answer.
            shadowOf(app).grantPermissions(names);
        }
        // Three result entries, each the same answer, under the extra named like NAMES with
        // RESULTS in its place.
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(NAMES, names)
                .putExtra(NAMES.replace("NAMES", "RESULTS"), new int[]{result, result, result}));
        idle();
    }

    private static void item(int index) {
        // Items and buttons act on the dialog shown last.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles so the work the click posts, such as list reloads, has run before anything is
        // asserted.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    private void assertStarted(String action, String data) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(action + " " + data, intent.getAction() + " " + intent.getDataString());
    }

    private void insert(String uri, Object... pairs) {
        ContentValues values = new ContentValues();
        // pairs alternates key and value and must have even length; each value is stored as its
        // string, so ("type", 1) becomes type="1".
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        app.getContentResolver().insert(Uri.parse("content://" + uri), values);
    }

    private static void block(String number, int calls, int sms) {
        BlockDBEntity entity = new BlockDBEntity();
        entity.setNumber(number);
        entity.setBlock_call(calls);
        entity.setBlock_sms(sms);
        BlockManager.addBlockedNumber(entity);
    }

    private static boolean history(String phone, int type, String date, String content) {
        BlockHistoryDBEntity entity = new BlockHistoryDBEntity();
        entity.setPhone(phone);
        entity.setType(type);
        entity.setDate(date);
        entity.setContent(content);
        // Returns add's answer, which is false for a duplicate row.
        return BlockHistoryManager.add(entity);
    }

    /** A cache row for the phone dated the given number of days back. */
    private static void cache(String phone, int days) {
        ContentValues row = new ContentValues();
        row.put("phone", phone);
        row.put("data", "{}");
        // The day count is multiplied as a long: 40 days is 3,456,000,000 ms, beyond the int
        // range. The date is written as yyyy-MM-dd in the dates column.
        row.put("dates", new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis()
                - days * 86400000L)));
        // Written straight to the table, not through CacheManager, so the row can carry an old
        // date; the open is paired with a close.
        DataBaseHelper.getInstance().openDatabase().insert(CacheManager.TABLE_NAME, null, row);
        DataBaseHelper.getInstance().closeDatabase();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int drawable(View root, int id) {
        // The resource id the image's drawable was created from.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void assertRow(View row, String name, String detail, String time, int icon) {
        assertEquals(name, text(row, R.id.itemNumber));
        assertEquals(detail, text(row, R.id.itemDuration));
        // A null time skips the time check.
        assertTrue(time == null || time.equals(text(row, R.id.itemTime)));
        assertEquals(icon, drawable(row, R.id.itemIcCallState));
    }

    private static void assertBlocked(ListView list, int position, String name, String state) {
        View row = list.getAdapter().getView(position, null, list);
        assertEquals(name + " " + state, text(row, R.id.item_blocked_phone_tv) + " " + text(row,
                R.id.item_blocked_info_tv));
    }

    private void setCallState(int state, String number) {
        // The shadow reports the state and number to registered listeners, as a phone does on a
        // call.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, number);
    }

    private ShadowWindowManagerImpl windowManager() {
        return Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
    }

    private View popupView() {
        List<View> views = windowManager().getViews();
        // The popup is the view added to the window manager last.
        return views.get(views.size() - 1);
    }

    private View popup(Intent intent) throws Exception {
        Robolectric.buildService(IncomingCallService.class, intent).create().startCommand(0, 1);
        View popup = popupView();
        // Waits for the popup to become visible, not assuming it is shown when startCommand
        // returns.
        AppHost.waitUntil(() -> popup.getVisibility() == View.VISIBLE);
        return popup;
    }

    private static void assertPopup(View popup, String name, String region, String number) {
        // The four labels are joined into one string so a failure shows all of them at once.
        assertEquals(name + ", " + region + ", Russia, " + number, text(popup, R.id.nameLabel) + ", "
                + text(popup, R.id.regionLabel) + ", " + text(popup, R.id.countryLabel) + ", "
                + text(popup, R.id.popupNumber));
    }

    /** Delivers a 3GPP SMS-DELIVER from an 11-digit international number, text "Hi". */
    private void sms(String from, String tag) {
        // Trace for IVAN: 79123456789 plus the F filler makes 12 digits, and the loop swaps each
        // pair, giving 9721436587F9, the semi-octet order of a PDU address.
        String digits = from.substring(1) + "F";
        StringBuilder hex = new StringBuilder("00040B91");
        for (int i = 0; i < 12; i += 2) {
            hex.append(digits.charAt(i + 1)).append(digits.charAt(i));
        }
        hex.append("00005210100000000002C834");
        // Every two hex characters become one byte.
        byte[] pdu = new byte[hex.length() / 2];
        for (int i = 0; i < pdu.length; i++) {
            pdu[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // The 3gpp format lets getMessagesFromIntent parse the pdu; tag marks the message for the
        // test's receiver.
        intent.putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp").putExtra("tag", tag);
        // Sent ordered, so SmsReceiver's abortBroadcast keeps the message from lower-priority
        // receivers.
        app.sendOrderedBroadcast(intent, null);
        idle();
    }
}
