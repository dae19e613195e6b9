/*
 * Lets the user pick a country from a list filtered by typed text. Each text change stores the
 * filter in the static countryFilter and restarts the loader. CountryCursorLoader then queries
 * CountryManager.getCountryList with that filter in the background, and finished cursors are
 * swapped into the CountryAdapter. A tapped row becomes a CountryInfo passed to the listener, and
 * then the dialog is cancelled.
 */
package com.galbetix.whocall.fragments;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.galbetix.whocall.R;
import com.galbetix.whocall.adapter.CountryAdapter;
import com.galbetix.whocall.database.CountryManager;
import com.galbetix.whocall.models.CountryInfo;

/**
 * Dialog for picking a country from a filterable list.
 */
public class CountryDialogFragment extends DialogFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String TAG = "CountryDialogFragment";

    private CountryAdapter adapter;
    /**
     * initLoader and restartLoader below use this id, so a restart replaces the same loader.
     */
    private static final int LOADER_ID = 0;
    /**
     * May stay null; the item click checks before calling it.
     */
    private OnCountryClickedListener countryClickedListener;
    /**
     * Static because the static loader class reads it. It is shared by all instances, and each
     * opening of the dialog clears it.
     */
    private static String countryFilter = "";

    public void setCountryClickedListener(OnCountryClickedListener countryClickedListener) {
        this.countryClickedListener = countryClickedListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (countryClickedListener == null) {
            // Used only when setCountryClickedListener was not called before onCreate; a target
            // fragment that does not implement the interface throws ClassCastException here, and
            // no target leaves the listener null.
            countryClickedListener = (OnCountryClickedListener) getTargetFragment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog() is non-null only when this fragment is shown as a dialog, which this line
        // requires.
        getDialog().setTitle(getString(R.string.country));

        // Every opening starts unfiltered, however the last one was left.
        countryFilter = "";
        View layout = inflater.inflate(R.layout.fragment_country_dialog, container, false);
        final ListView countryListView = (ListView) layout.findViewById(R.id.countryList);
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");
        final EditText countryEditText = ((EditText)layout.findViewById(R.id.countryEditText));
        countryEditText.setTypeface(tf);
        final ImageView countryClearImage = (ImageView)layout.findViewById(R.id.clearCountryImage);




        countryEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field shows the search icon and any text shows the close icon, matching
                // what a tap on the image will do.
                if (s.length() == 0)
                    countryClearImage.setImageResource(R.drawable.ic_search);
                else
                    countryClearImage.setImageResource(R.drawable.ic_close);
            }

            @Override
            public void afterTextChanged(Editable s) {
                String newText = s.toString();
                if (TextUtils.isEmpty(newText)) {
                    newText = "";
                }
                // The filter must be stored before the restart, because the new loader reads it
                // when it loads.
                countryFilter = newText;
                // Restarting the same id drops the running query, so an older filter's results do
                // not reach the adapter.
                getLoaderManager().restartLoader(LOADER_ID, null, CountryDialogFragment.this);
            }
        });

        countryClearImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no filter the tap does nothing; otherwise clearing the text fires the
                // watcher, which resets the filter and reloads the full list.
                if (TextUtils.isEmpty(countryFilter))
                    return;
                else
                    countryEditText.setText("");
            }
        });

        countryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast relies on the adapter returning a Cursor moved to the tapped row, which
                // CountryManager.getFromCursor reads.
                Cursor cursor = (Cursor) adapter.getItem(position);
                if (countryClickedListener != null)
                    countryClickedListener.countryClicked(CountryManager.getFromCursor(cursor));


                // Clearing the text fires the watcher, so the loader restarts unfiltered before
                // the dialog is cancelled.
                countryEditText.setText("");
                getDialog().cancel();
            }
        });

        adapter = new CountryAdapter(getActivity());
        countryListView.setAdapter(adapter);

        // Reuses an existing loader with this id, such as after a configuration change, and
        // otherwise creates one through onCreateLoader.
        getLoaderManager().initLoader(LOADER_ID, null, this);
        return layout;

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The id and args are ignored; the filter reaches the loader only through the static
        // field.
        return new CountryCursorLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the previous cursor; the loader closes the cursors it
        // delivered.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor it had delivered.
        adapter.swapCursor(null);
    }

    /**
     * Static, so it holds no fragment reference and reads the filter from the static field
     * instead.
     */
    static class CountryCursorLoader extends CursorLoader {
        public CountryCursorLoader(Context context) {
            super(context);
        }

        @Override
        public Cursor loadInBackground() {
            // Runs off the main thread and reads countryFilter at load time, not when the loader
            // was created.
            return CountryManager.getCountryList(countryFilter);
        }
    }

    public interface OnCountryClickedListener {
        void countryClicked(CountryInfo country);
    }
}
