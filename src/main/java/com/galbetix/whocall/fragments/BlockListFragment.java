/*
 * Shows the stored block list and three preference-backed rule rows: block by first digits, block
 * unknown callers and block by country. Each row opens a dropdown built from pop_setting_array,
 * and the chosen index is saved under the matching PREF_BLOCK_* key. For the digits and country
 * rows, choice 0 opens a further input or country dialog, and its result is saved and shown too.
 * Row labels are restored from preferences when the view is built, and update() rereads
 * BlockManager and installs a fresh adapter.
 */
package com.galbetix.whocall.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galbetix.whocall.R;
import com.galbetix.whocall.adapter.BlockedListAdapter;
import com.galbetix.whocall.database.BlockManager;
import com.galbetix.whocall.dto.BlockDBEntity;
import com.galbetix.whocall.models.CountryInfo;
import com.galbetix.whocall.util.DialogsUtil;
import com.galbetix.whocall.util.OnInputChangedListener;
import com.galbetix.whocall.util.PrefUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BlockListFragment extends BaseListFragment {
    /**
     * The PREF_BLOCK_* keys hold an index into pop_setting_array; the other keys hold the typed
     * digits, the country label and the country mask.
     */
    public static final String PREF_BLOCK_BY_FIRST = "block_by_first";
    public static final String PREF_BLOCK_BY_COUNTRY = "block_by_country";
    public static final String PREF_BLOCK_UNKNOWN = "block_unknown";
    public static final String PREF_FIRST_DIGITS = "first_digits";
    public static final String PREF_COUNTRY = "country";
    public static final String PREF_COUNTRY_CODE = "country_code";

    /**
     * Hides the base class's public mAdapter; both end up pointing at the same object because
     * update() passes it to setAdapterItemClick.
     */
    private BlockedListAdapter mAdapter;
    private LinearLayout blockByFirst;
    private LinearLayout blockUnknown;

    private ArrayList<BlockDBEntity> blockedList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This adapter only lives until onCreateView calls update(), which builds another from a
        // new read.
        blockedList = BlockManager.getBlockList();
        mAdapter = new BlockedListAdapter(getActivity(), blockedList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_history, container, false);
        setListAdapter(mAdapter);
        setAdapterItemClick(mAdapter);
        // The dropdown's position i indexes this list, so every saved PREF_BLOCK_* value is a
        // position in it.
        final List<String> pop_list = Arrays.asList(getResources().getStringArray(R.array.pop_setting_array));


        //Block by first group

        if (!TextUtils.isEmpty(PrefUtils.getPrefString(getActivity(), PREF_FIRST_DIGITS))) {
            ((TextView) view.findViewById(R.id.item_block_by_first_tv)).
                    setText(PrefUtils.getPrefString(getActivity(), PREF_FIRST_DIGITS));
        }

        blockByFirst = (LinearLayout) view.findViewById(R.id.item_block_by_first);
        blockUnknown = (LinearLayout) view.findViewById(R.id.item_block_unknown);
        // A negative stored index leaves the layout's default label; any non-negative value is
        // used directly as an index into pop_list.
        if (PrefUtils.getPrefInt(getActivity(), PREF_BLOCK_UNKNOWN) >= 0) {
            ((TextView) view.findViewById(R.id.item_block_unknown_tv)).
                    setText(pop_list.get(PrefUtils.getPrefInt(getActivity(), PREF_BLOCK_UNKNOWN)));
        }

        blockByFirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DialogInterface.OnClickListener selector = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, final int i) {
                        // Index 0 asks for digits, and the index is saved only once onInputChanged
                        // delivers input, together with the digits, so the two stay in step.
                        if (i == 0) {

                            DialogsUtil.showInputDialog(getActivity(), getString(R.string.dialog_title_type_digits), InputType.TYPE_CLASS_PHONE, "", new OnInputChangedListener() {
                                @Override
                                public void onInputChanged(String input) {
                                    ((TextView) view.findViewById(R.id.item_block_by_first_tv)).setText(input);
                                    PrefUtils.saveStringPref(getActivity(), PREF_FIRST_DIGITS, input);
                                    PrefUtils.saveIntPref(getActivity(), PREF_BLOCK_BY_FIRST, i);
                                }
                            });
                        } else {
                            ((TextView) view.findViewById(R.id.item_block_by_first_tv)).setText(pop_list.get(i));
                            // Any other choice clears the digits. For example, picking index 2
                            // stores "" and 2, and the row shows pop_list.get(2); on the next
                            // build the empty digits leave the layout's default text instead.
                            PrefUtils.saveStringPref(getActivity(), PREF_FIRST_DIGITS, "");
                            PrefUtils.saveIntPref(getActivity(), PREF_BLOCK_BY_FIRST, i);
                        }
                    }
                };
                DialogsUtil.showDropdownDialog(getActivity(), getString(R.string.dialog_title_block_by_first), pop_list, selector);
            }
        });

        //Block unknown group
        blockUnknown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogInterface.OnClickListener selector = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, final int i) {
                        // Both branches store the index and show its label; no further input is
                        // asked for here.
                        if (i == 0) {

                            ((TextView) view.findViewById(R.id.item_block_unknown_tv)).setText(pop_list.get(i));
                            PrefUtils.saveIntPref(getActivity(), PREF_BLOCK_UNKNOWN, i);
                        } else {
                            ((TextView) view.findViewById(R.id.item_block_unknown_tv)).setText(pop_list.get(i));
                            PrefUtils.saveIntPref(getActivity(), PREF_BLOCK_UNKNOWN, i);
                        }
                    }
                };
                DialogsUtil.showDropdownDialog(getActivity(), getString(R.string.block_unknown_title), pop_list, selector);
            }
        });

        //Block by country group
        if (!TextUtils.isEmpty(PrefUtils.getPrefString(getActivity(), PREF_COUNTRY))) {
            ((TextView) view.findViewById(R.id.item_block_by_country_tv)).
                    setText(PrefUtils.getPrefString(getActivity(), PREF_COUNTRY));
        }

        view.findViewById(R.id.item_block_by_country).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DialogInterface.OnClickListener selector = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, final int i) {
                        // Index 0 opens the country picker, and the index is saved only when a
                        // country is clicked, next to the label and the bare mask.
                        if (i == 0) {
                            CountryDialogFragment country = new CountryDialogFragment();
                            country.setCountryClickedListener(new CountryDialogFragment.OnCountryClickedListener() {
                                @Override
                                public void countryClicked(CountryInfo country) {
                                    // The label joins the country name and its clean mask with ",
                                    // ", and it is shown and saved as one string;
                                    // PREF_COUNTRY_CODE keeps the mask alone.
                                    String label = country.getCountry() + ", " + country.getCleanMask();
                                    ((TextView) view.findViewById(R.id.item_block_by_country_tv)).setText(label);

                                    PrefUtils.saveStringPref(getActivity(), PREF_COUNTRY, label);
                                    PrefUtils.saveStringPref(getActivity(), PREF_COUNTRY_CODE, country.getCleanMask());
                                    PrefUtils.saveIntPref(getActivity(), PREF_BLOCK_BY_COUNTRY, i);
                                }
                            });

                            // The listener is set directly, so CountryDialogFragment's
                            // target-fragment fallback in onCreate is not used.
                            country.show(getFragmentManager(), "CountryDialogFragment");
                        } else {
                            ((TextView) view.findViewById(R.id.item_block_by_country_tv)).setText(pop_list.get(i));
                            // Clears both country strings alongside the new index, so only the
                            // option label remains.
                            PrefUtils.saveStringPref(getActivity(), PREF_COUNTRY, "");
                            PrefUtils.saveStringPref(getActivity(), PREF_COUNTRY_CODE, "");
                            PrefUtils.saveIntPref(getActivity(), PREF_BLOCK_BY_COUNTRY, i);
                        }
                    }
                };
                DialogsUtil.showDropdownDialog(getActivity(), getString(R.string.dialog_title_block_by_country), pop_list, selector);
            }
        });

        // This replaces the adapter built in onCreate with one built from a fresh read of the
        // block list.
        update();
        return view;
    }

    /**
     * Rereads the block list, then gives the new adapter both to the ListFragment for display and
     * to the base class, so clicks look up numbers in the same data that is shown.
     */
    public void update() {
        blockedList = BlockManager.getBlockList();

        mAdapter = new BlockedListAdapter(getActivity(), blockedList);
        BlockListFragment.this.setListAdapter(mAdapter);
        BlockListFragment.this.setAdapterItemClick(mAdapter);
    }

}
