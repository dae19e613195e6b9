/*
 * Lets the user type a phone number for a chosen country and starts a lookup of it through
 * InfoSearchManager. Creating the view replaces the single static call-state listener, wires the
 * send, clear and country-picker controls, and preselects a country from the SIM's ISO code
 * through countryClicked. As the user types, a formatting watcher calls getNationalInfo, which
 * matches the digits against national masks and caches the last match in tmpLength, tmpResult and
 * tmpNationalMask. clearTmp empties that cache when the country changes, when the input is
 * cleared, or on a delete with fewer than four raw digits. sendRequest prefixes the country's
 * clean mask and passes along the cached mask, or one holding only the country code.
 */
package com.galbetix.whocall.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galbetix.whocall.R;
import com.galbetix.whocall.activity.MainActivity;
import com.galbetix.whocall.database.CountryManager;
import com.galbetix.whocall.database.RepeatCountriesManager;
import com.galbetix.whocall.models.CountryInfo;
import com.galbetix.whocall.models.NationalMask;
import com.galbetix.whocall.service.CallStateListener;
import com.galbetix.whocall.util.Constants;
import com.galbetix.whocall.util.InfoSearchManager;
import com.galbetix.whocall.util.Utils;

import java.util.List;

public class RequestPhoneFragment extends Fragment implements View.OnClickListener, CountryDialogFragment.OnCountryClickedListener {

    private static final String TAG = "RequestPhoneFragment";
    /**
     * The current country, set by countryClicked from either the SIM lookup or the picker dialog.
     */
    private CountryInfo countryInfo;
    private EditText phoneInput;
    private View mView;
    private String phone;
    private TextView countryTitle;
    private TextView chosenCountryCodeText;
    private View phoneInputClear;
    /**
     * Cache of the last mask match: the number's length at the time of the match, the text built
     * then, and the mask itself. A tmpLength of 0 means nothing is cached.
     */
    private int tmpLength;
    private String tmpResult;
    private NationalMask tmpNationalMask;
    /**
     * The one call listener these views register, on the application context. A view created again
     * takes its place, so listeners don't pile up or keep old activities.
     */
    private static CallStateListener callStateListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.request_phone_fragment, container, false);
        TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(
                Context.TELEPHONY_SERVICE);
        // Stops the previous listener before the new one is registered on the application context.
        if (callStateListener != null)
            tm.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        callStateListener = new CallStateListener(getActivity().getApplicationContext());
        tm.listen(callStateListener,
                PhoneStateListener.LISTEN_CALL_STATE);
        initView(mView);
        View chooseCountryLayout = mView.findViewById(R.id.chooseCountryLayout);
        chosenCountryCodeText = (TextView) mView.findViewById(R.id.chosenCountryCodeText);
        chooseCountryLayout.setOnClickListener(this);
        chosenCountryCodeText.setOnClickListener(this);
        return mView;
    }

    private void initView(View view) {

        phoneInput = (EditText) view.findViewById(R.id.phoneInput);
        phoneInputClear = view.findViewById(R.id.phoneInputClearButton);
        Button sendButton = (Button) view.findViewById(R.id.btnSend);
        countryTitle = (TextView) view.findViewById(R.id.country);
        // Hides the keyboard, then sends only when checkPhoneInput accepts the text, showing the
        // activity's preloader first.
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(phoneInput.getWindowToken(), 0);
                if (checkPhoneInput()) {
                    ((MainActivity) getActivity()).setPreloaderDialogVisibility(true);
                    sendRequest();
                } else showWrongPhone();
            }
        });

        // A delete key with fewer than 4 raw digits drops the cached match, so a short prefix no
        // longer shows the old region. Returning false still lets the key edit the text.
        phoneInput.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_DEL) && (Utils.getRawPhoneNumber(phoneInput.getText().toString()).length() < 4))
                    clearTmp();
                return false;
            }
        });

        phoneInputClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearTmp();
                phoneInput.setText("");

            }
        });

        getCountryISO();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && countryInfo!=null)
            phoneInput.addTextChangedListener(new PhoneNumberFormattingTextWatcher(countryInfo.getCc()) {

                @Override
                public synchronized void afterTextChanged(Editable s) {
                    super.afterTextChanged(s);
                    // Spaces the formatter inserts are stripped before the lookup, so "12 34" is
                    // looked up as "1234".
                    countryTitle.setText(getNationalInfo(s.toString().replace(" ", ""), countryInfo.getCc()));
                }
            });
        else
            phoneInput.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {

                @Override
                public synchronized void afterTextChanged(Editable s) {
                    super.afterTextChanged(s);
                    countryTitle.setText(getNationalInfo(s.toString().replace(" ", ""), countryInfo.getCc()));
                }
            });
    }

    /**
     * Counts every character, formatting spaces included. For example, "12 34" has 5 characters
     * and passes, although it holds four digits.
     */
    private boolean checkPhoneInput() {
        String phone = phoneInput.getText().toString();
        return (phone.length() >= 5);
    }

    private void showWrongPhone() {
        Toast.makeText(getActivity(), getText(R.string.wrongNumber), Toast.LENGTH_LONG).show();
    }

    /**
     * phone keeps its previous value when countryInfo is null. Otherwise the request gets the
     * clean mask followed by the input text as typed, formatting included.
     */
    private void sendRequest() {

        if (countryInfo != null) {
            if (countryInfo.getCleanMask() != null)
                phone = countryInfo.getCleanMask() + phoneInput.getText().toString();
            else phone = phoneInput.getText().toString();
        }

        InfoSearchManager infoSearchManager = new InfoSearchManager(getActivity());
        // Without a cached match from getNationalInfo, a mask that carries only the country code
        // is sent.
        if (tmpNationalMask == null) {
            tmpNationalMask = new NationalMask();
            tmpNationalMask.setCc(countryInfo.getCc());
        }
        infoSearchManager.searchInfo(phone, tmpNationalMask);
    }


    /**
     * Looks up masks only for a country in Constants.AVAILABLE_COUNTRIES and a non-empty number,
     * and takes the first mask equal to the whole number. The text starts with the country
     * description, then adds the region, ", city" and the operator when each is present.
     */
    private String getNationalInfo(String number, String countryCode) {
        NationalMask currentNationalMask = null;
        if (Constants.AVAILABLE_COUNTRIES.contains(countryCode) && number.length() != 0) {
            List<NationalMask> masks = RepeatCountriesManager.getNationalMasks(number, countryCode);
            if (masks != null) {
                for (int i = 0; i < masks.size(); i++) {
                    String mask = masks.get(i).getMask();
                    if (mask.equals(number)) {
                        currentNationalMask = masks.get(i);
                        break;
                    }
                }
            }
        }

        String description = "";
        String result = "";
        if (countryInfo.getDescription() != null)
            description = countryInfo.getDescription();
        if (description.length() > 0)
            result = result + String.format("%s", description);

        // With no match, cached text replaces the description only when more digits are typed than
        // at the match. For example, a match at length 3 followed by typing to length 5 shows the
        // cached text, while deleting back to length 2 shows the description alone.
        if (currentNationalMask == null) {
            if (tmpLength != 0 && tmpLength < number.length())
                result = tmpResult;
        } else {
            if (!TextUtils.isEmpty(currentNationalMask.getRegion()))
                result += String.format("%s", currentNationalMask.getRegion());
            if (!TextUtils.isEmpty(currentNationalMask.getCity()))
                result += String.format(", %s", currentNationalMask.getCity());

            if (!TextUtils.isEmpty(currentNationalMask.getOperator()))
                result += String.format("%s", currentNationalMask.getOperator());
            // The cache is updated only on a match, so a later non-matching longer number can
            // still reuse it.
            tmpLength = number.length();
            tmpResult = result;
            tmpNationalMask = currentNationalMask;
        }

        return result;
    }

    private void clearTmp(){
        tmpLength = 0;
        tmpResult = null;
        tmpNationalMask = null;
    }


    /**
     * Clearing focus and then requesting it makes the input take focus again, even if it already
     * had it.
     */
    public void updateFocus() {
        phoneInput.clearFocus();
        phoneInput.requestFocus();
    }

    /**
     * Shows the new country's mask and name, then empties the input and cache so nothing typed for
     * the earlier country is kept.
     */
    @Override
    public void countryClicked(CountryInfo country) {
        countryInfo = country;
        TextView chosenCountryCodeText = (TextView) mView.findViewById(R.id.chosenCountryCodeText);
        chosenCountryCodeText.setText(country.getCleanMask());

        ((TextView) mView.findViewById(R.id.chosenCountryText)).setText(country.getCountry());

        //сбрасываем номер, введённый для предыдущей страны.
        phoneInput.setText("");
        clearTmp();
    }

    /**
     * The country row and the code text both open the picker; this fragment is its target and
     * implements the dialog's OnCountryClickedListener.
     */
    @Override
    public void onClick(View v) {
        CountryDialogFragment dialogFragment = new CountryDialogFragment();
        dialogFragment.setTargetFragment(RequestPhoneFragment.this, 0);
        dialogFragment.show(getFragmentManager(), "CountryDialogFragment");
    }

    /**
     * Passes the SIM's country ISO code to CountryManager and applies the returned country through
     * countryClicked.
     */
    private void getCountryISO() {
        TelephonyManager telephonyManager = ((TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager != null) {
            String userCountryISOCode = telephonyManager.getSimCountryIso();
            countryClicked(CountryManager.getCountryByCode(userCountryISOCode));
        }
    }

}
