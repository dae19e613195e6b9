/*
 * Shows either the device call log or the SMS inbox in one list, chosen by a spinner in the list
 * header, and offers call, text and block actions on a long-pressed row. A spinner selection
 * passes loader id 0 (calls) or 1 (inbox) to loadContactsOrShowPermission. From Android M on, that
 * loader starts only when call log, contacts and SMS reading are all granted; otherwise the
 * permission request runs, and onRequestPermissionsResult starts the loader afterwards. Both
 * loaders feed the single LastCallCursorAdapter made in onCreate, and onLoadFinished swaps in only
 * the cursor that matches the current spinner position. onCreate must run before
 * onActivityCreated, which uses that adapter.
 */
package com.galbetix.whocall.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.galbetix.whocall.R;
import com.galbetix.whocall.activity.MainActivity;
import com.galbetix.whocall.adapter.LastCallCursorAdapter;
import com.galbetix.whocall.app.AppInfo;
import com.galbetix.whocall.database.BlockManager;
import com.galbetix.whocall.dto.BlockDBEntity;
import com.galbetix.whocall.util.DialogsUtil;
import com.galbetix.whocall.util.PermissionUtil;

import static android.Manifest.permission.READ_CALL_LOG;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_SMS;

public class HistoryFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "HistoryFragment";

    /**
     * Loader ids that onCreateLoader, onLoadFinished and onLoaderReset switch on; any other id
     * makes them throw IllegalStateException. Spinner position 0 maps to CALL_LOADER_ID and every
     * other position maps to MESSAGE_LOADER_ID.
     */
    private static final 	int			        CALL_LOADER_ID  					= 0;
    private static final 	int			        MESSAGE_LOADER_ID  					= 1;

    /**
     * Request code matched in onRequestPermissionsResult; results for any other code go to the
     * superclass.
     */
    private static final 	int			        REQUEST_CALL_LOG					= 1;
    /**
     * Requested as one batch, and these are the same three permissions checked before either
     * loader starts.
     */
    private static 			String[] 			PERMISSIONS_CONTACT 				= {
            READ_CALL_LOG, READ_CONTACTS, READ_SMS};

    /**
     * Newest first. Both queries sort with it, and the SMS projection also has a "date" column,
     * which is the name CallLog.Calls.DATE holds.
     */
    private static final  String         ORDER                      = CallLog.Calls.DATE + " DESC";

    private static           String[]       PROJECTION                          =
            {CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION};

    public static final Uri SMS_CONTENT_URI = Uri.parse("content://sms");
    public static final Uri SMS_INBOX_CONTENT_URI = Uri.withAppendedPath(SMS_CONTENT_URI, "inbox");

    private static           String[]       PROJECTION_MESSAGES                          =
            {"_id", "address", "date", "body"};
    /**
     * One adapter serves both lists, and what it shows depends on the last cursor swapped into it.
     */
    private LastCallCursorAdapter adapter;
    /**
     * Anchor for the permission Snackbars, taken from the hosting activity in onCreate; the cast
     * there means the host must be a MainActivity.
     */
    private View view;

    private Spinner historySpinner;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new LastCallCursorAdapter(getActivity());
        view = ((MainActivity) getActivity()).getMainView();
    }

    /**
     * Starts the loader for the given id once reading is allowed. initLoader reuses an existing
     * loader with that id rather than creating a new one, so switching the spinner back hands its
     * last cursor to onLoadFinished again.
     */
    private void loadContactsOrShowPermission(int loaderType){
        // Before API 23, permissions are granted at install time, so the loader starts without any
        // runtime check.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            // Pre-Marshmallow
            getLoaderManager().initLoader(loaderType, null, HistoryFragment.this);
        }else{
            int permissionCheckRead = ContextCompat.checkSelfPermission(getActivity(), READ_CALL_LOG);
            int	permissionCheckReadContacts = ContextCompat.checkSelfPermission(getActivity(), READ_CONTACTS);
            int	permissionCheckReadSms = ContextCompat.checkSelfPermission(getActivity(), READ_SMS);
            // All three permissions must be granted, even though each list needs only part of
            // them.
            if (permissionCheckRead == PackageManager.PERMISSION_GRANTED	&& permissionCheckReadContacts == PackageManager.PERMISSION_GRANTED && permissionCheckReadSms == PackageManager.PERMISSION_GRANTED) {
                getLoaderManager().initLoader(loaderType, null, HistoryFragment.this);
            } else {
                requestContactsPermissions();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A long press opens the action dialog for the row's number. The order of
        // R.array.dialog_array must match the cases in showDialog: 0 call, 1 text, 2 block.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                String[] list = getResources().getStringArray(R.array.dialog_array);
                // the list has a header view, so adapter positions are shifted by one
                Cursor cursor = (Cursor) mAdapter.getItem(position-1);
                String number = LastCallCursorAdapter.getNumber(cursor);
                showDialog(getActivity(), list, number );
                return true;
            }
        });

        // The header holds the spinner and is added before the adapter is set; it also shifts
        // every row position by one.
        View header = getActivity().getLayoutInflater().inflate(R.layout.header_history_list, null);
        getListView().addHeaderView(header);
        setListAdapter(adapter);
        setAdapterItemClick(adapter);
        historySpinner = (Spinner)header.findViewById(R.id.historySpinner);
        // The spinner reports its initial selection once laid out, and that callback starts the
        // first load; every later selection loads the chosen list.
        historySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position==0){
                    loadContactsOrShowPermission(CALL_LOADER_ID);
                }else loadContactsOrShowPermission(MESSAGE_LOADER_ID);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });



    }

    @Override
    public void onStop() {
        super.onStop();
        // Sets the static AppInfo.count field to 1 each time the fragment stops.
        AppInfo.count = 1;
    }

    /**
     * When no rationale is due for any of the three permissions, the system dialog is shown at
     * once. Otherwise an indefinite Snackbar explains the need, and only its OK action makes the
     * request.
     */
    private void requestContactsPermissions(){
        if (!shouldShowRequestPermissionRationale(READ_CALL_LOG) && !shouldShowRequestPermissionRationale(READ_CONTACTS) && !shouldShowRequestPermissionRationale(READ_SMS)) {
            requestPermissions(	PERMISSIONS_CONTACT, REQUEST_CALL_LOG);
        } else {
            Log.i(TAG, "Displaying contacts permission rationale to provide additional context.");
            Snackbar.make(view, R.string.permission_contacts_rationale,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            requestPermissions(	PERMISSIONS_CONTACT, REQUEST_CALL_LOG);
                        }
                    })
                    .show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The spinner position is read again at this point, because the user may have changed it
        // while the system dialog was open.
        if (requestCode == REQUEST_CALL_LOG) {
            Log.i(TAG, "Received response for contact permissions request.");
            // We have requested multiple permissions for contacts, so all of them need to be
            // checked.
            if (PermissionUtil.verifyPermissions(grantResults)) {
                // All required permissions have been granted, load the call log.
                Snackbar.make(view, R.string.permission_available_contacts,
                        Snackbar.LENGTH_SHORT)
                        .show();
                // Starts the loader for the spinner position that led to the request.
                getLoaderManager().initLoader(historySpinner.getSelectedItemPosition() == 0 ? CALL_LOADER_ID : MESSAGE_LOADER_ID, null, HistoryFragment.this);
            } else {
                Log.i(TAG, "Contacts permissions were NOT granted.");
                Snackbar.make(view, R.string.permissions_not_granted, Snackbar.LENGTH_SHORT).show();
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Static, so it works with any Context; the listener captures the number. Item index 0 places
     * a call, 1 opens an SMS compose screen, and 2 asks for confirmation before storing the number
     * as blocked; any other index does nothing.
     */
    public static void showDialog(final Context context, String[] list, final String number){
        AlertDialog.Builder builder=new AlertDialog.Builder(context);
        builder.setItems(list, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:"+ number));
                        // Without CALL_PHONE the call item returns without starting anything.
                        // With it, ACTION_CALL dials the number directly.
                        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        } else context.startActivity(callIntent);
                        break;

                    case 1:
                        // smsto: with SENDTO opens whatever app handles composing a message, with
                        // the number already set as the recipient.
                        String uriString = "smsto:" + number;
                        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(uriString));
                        context.startActivity(i);
                        break;
                    case 2:
                        // The confirmation title joins the block string and the number with a
                        // single space.
                        String title = context.getString(R.string.block) + " " +number;
                        DialogsUtil.showDialog(context,  title, context.getString(R.string.block_this), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both flags are set to 1, so the stored entry covers calls as
                                // well as messages.
                                BlockDBEntity dbEntity = new BlockDBEntity();
                                dbEntity.setBlock_call(1);
                                dbEntity.setBlock_sms(1);
                                dbEntity.setNumber(number);
                                BlockManager.addBlockedNumber(dbEntity);
                            }
                        });
                    default:
                        break;
                }
            }
        });
        AlertDialog alert=builder.create();
        alert.show();
    }



    /**
     * A null selection returns every row of the table, and both queries sort by ORDER.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader;
        switch (id) {
            case CALL_LOADER_ID:
                loader = new CursorLoader(getActivity(),												// Context.
                        CallLog.Calls.CONTENT_URI,	// Table to query.
                        PROJECTION,													// Columns to return.
                        null,															// Selection.
                        null,															// Selection args.
                        ORDER);																// Sort order.
                break;
            case MESSAGE_LOADER_ID:
                loader = new CursorLoader(getActivity(),												// Context.
                        SMS_INBOX_CONTENT_URI,	// Table to query.
                        PROJECTION_MESSAGES,													// Columns to return.
                        null,															// Selection.
                        null,															// Selection args.
                        ORDER);																// Sort order.
                break;
            default:
                throw new IllegalStateException("onCreateLoader: Unknown loader id = "+ id);
        }
        return loader;
    }


    /**
     * Switches on the loader's id to decide which spinner state its cursor belongs to.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case CALL_LOADER_ID:
                // Both ids feed the same adapter: a result, empty too, replaces the rows shown only
                // while the spinner shows its list, so a new call doesn't replace the messages.
                if (historySpinner.getSelectedItemPosition() == 0)
                    adapter.swapCursor(cursor);
                break;
            case MESSAGE_LOADER_ID:
                if (historySpinner.getSelectedItemPosition() != 0)
                    adapter.swapCursor(cursor);
                break;
            default:
                throw new IllegalStateException("onLoadFinished: Unknown loader id = "+loader.getId());
        }
    }

    /**
     * A reset of either loader empties the adapter, even if the reset loader's list was not the
     * one on screen.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        switch (loader.getId()) {
            case CALL_LOADER_ID:
                adapter.swapCursor(null);
                break;
            case MESSAGE_LOADER_ID:
                adapter.swapCursor(null);
                break;
            default:
                throw new IllegalStateException("onLoaderReset: Unknown loader id = "+loader.getId());
        }
    }
}
