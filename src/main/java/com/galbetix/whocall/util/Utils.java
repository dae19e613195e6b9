/*
 * Provides phone-number helpers: fixed masks for four countries, sharing a lookup result by email,
 * stripping non-digits, choosing the user's country mask from the SIM country, and an offline
 * lookup. getOfflineInfo parses a number with libphonenumber and finds its country mask through
 * AppInfo. It then matches growing prefixes of the national number against stored national masks
 * to fill in country, region, operator and city, using contains and getGeneralMask to name the
 * country.
 */
package com.galbetix.whocall.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.galbetix.whocall.R;
import com.galbetix.whocall.app.AppInfo;
import com.galbetix.whocall.database.FieldsNameStorage;
import com.galbetix.whocall.database.RepeatCountriesManager;
import com.galbetix.whocall.dto.NotFoundInfo;
import com.galbetix.whocall.models.CountryInfo;
import com.galbetix.whocall.models.NationalMask;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Utils {
    /**
     * Constant names are lowercase two-letter codes, so GeneralMask.valueOf in getOfflineInfo
     * needs the mask's cc in exactly this form.
     */
    public enum GeneralMask {
        us,
        ca,
        ru,
        kz
    }

    /**
     * Compares case-sensitively against the constant names, so "us" gives true and "US" gives
     * false; null gives false. getOfflineInfo calls this first so that GeneralMask.valueOf, which
     * throws on an unknown name, is never reached with a bad value.
     */
    public static boolean contains(String test) {
        boolean res = false;
        for (GeneralMask choice : GeneralMask.values()) {
            if (choice.name().equals(test)) {
                res = true;
                break;
            }
        }
        return res;
    }

    /**
     * Builds an HTML body with one "label: value" line per map entry, converts it to styled text
     * and starts a send intent; the result is true whenever startActivity returns.
     */
    public static boolean sendReceivedInfoByEmail(Map<String, String> info, Context context) {
        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.setType("text/html");

        String mailSubject = context.getString(R.string.sending_email_subject);
        // Replaces every "$number$" in the subject; info must hold a "phone" entry, because
        // String.replace throws NullPointerException on a null replacement.
        mailSubject = mailSubject.replace("$number$", info.get("phone"));

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);

        final StringBuilder emailTextBuilder = new StringBuilder();

        emailTextBuilder.append("<html><body>");

        Iterator<Map.Entry<String, String>> it = info.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> pairs = it.next();
            // Labels come from FieldsNameStorage by key, and lines follow the map's own iteration
            // order.
            emailTextBuilder.append(FieldsNameStorage.getFieldName(pairs.getKey()));
            emailTextBuilder.append(": ");
            emailTextBuilder.append(pairs.getValue());
            emailTextBuilder.append("<br>");
        }

        // The application object must be an AppInfo, otherwise this cast throws
        // ClassCastException.
        final AppInfo app = (AppInfo) context.getApplicationContext();
        if (!app.isFullVersion()) {
            emailTextBuilder.append("<br>");
            emailTextBuilder.append("<br>");
            emailTextBuilder.append("<a href=\"https://play.google.com/store/apps/details?id=com.galbetix.whocall\">");
            emailTextBuilder.append(context.getString(R.string.sending_email_free_version_bottom));
            emailTextBuilder.append("</a>");
        }

        emailTextBuilder.append("</body></html>");

        // Html.fromHtml turns the markup into a Spanned, so each "<br>" becomes a line break in
        // the mail text.
        final Spanned textToSend = Html.fromHtml(emailTextBuilder.toString());

        emailIntent.putExtra(Intent.EXTRA_TEXT, textToSend);

        context.startActivity(emailIntent);

        return true;
    }

    /**
     * Keeps digits only, so "+7 (912) 345-67-89" becomes "79123456789"; null and "" are returned
     * unchanged.
     */
    public static String getRawPhoneNumber(String phoneNumber) {
        if (phoneNumber != null && phoneNumber.length() != 0)
            phoneNumber = phoneNumber.replaceAll("[^\\d]", "");
        return phoneNumber;
    }

    /**
     * Returns the first downloaded mask whose cc equals the SIM country ISO, ignoring case. It
     * returns null when there is no telephony service, no SIM country, masks are not downloaded,
     * or nothing matches.
     */
    public static CountryInfo determineUsersCountryPhoneMask(Context context) throws Exception {
        final AppInfo app = (AppInfo) context.getApplicationContext();
        TelephonyManager teleMgr = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

        String cc = null;
        if (teleMgr != null)
            cc = teleMgr.getSimCountryIso();

        if (app.isPhoneMasksDownloaded() && cc != null) {
            final List<CountryInfo> infos = app.getPhoneMaskInfos();
            for (CountryInfo item : infos) {
                String currCc = item.getCc();
                if (currCc.equalsIgnoreCase(cc)) {
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * Builds a new CountryInfo on every call. US and CA share the +1 masks and differ only in cc
     * and country name; RU and KZ share the +7 mask with national prefix 8. The clean mask holds
     * the country calling code. Country names are read through AppInfo.getContext().
     */
    public static CountryInfo getGeneralMask(GeneralMask generalMask) {
        CountryInfo result = new CountryInfo();
        result.setDescription("");

        switch (generalMask) {
            case ca:
                result.setMask("+1(###)###-####");
                result.setCc("CA");
                result.setCountry(AppInfo.getContext().getString(R.string.ca));
                result.setNational("1(###)###-####");
                result.setCleanMask("1");
                break;

            case us:
                result.setMask("+1(###)###-####");
                result.setCc("US");
                result.setCountry(AppInfo.getContext().getString(R.string.us));
                result.setNational("1(###)###-####");
                result.setCleanMask("1");
                break;

            case ru:
                result.setMask("+7(###)###-##-##");
                result.setCc("RU");
                result.setCountry(AppInfo.getContext().getString(R.string.ru));
                result.setNational("8(###)###-##-##");
                result.setCleanMask("7");
                break;

            case kz:
                result.setMask("+7(###)###-##-##");
                result.setCc("KZ");
                result.setCountry(AppInfo.getContext().getString(R.string.kz));
                result.setNational("8(###)###-##-##");
                result.setCleanMask("7");
                break;

            default:
                break;
        }

        return result;
    }


    /**
     * Always returns a non-null NotFoundInfo. Its fields stay unset when parsing fails, no country
     * mask matches, or the country is not in Constants.AVAILABLE_COUNTRIES.
     */
    public static NotFoundInfo getOfflineInfo(String data) {
        NotFoundInfo result = new NotFoundInfo();

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        CountryInfo userCountryMask = null;
        String nationalNumber = "";
        try {
            // A number without "+" is read in the default locale's region, so under a Russian
            // locale "89123456789" parses as a Russian number.
            Phonenumber.PhoneNumber number = phoneUtil.parseAndKeepRawInput(data, Locale.getDefault().getCountry());
            // Looks up the country mask by "+" plus the calling code, for example "+7".
            userCountryMask = AppInfo.getPhoneMaskByFirstDigits("+" + number.getCountryCode());
            // The digits after the country code and any national prefix: "+79123456789" and, in
            // Russia, "89123456789" both give "9123456789".
            nationalNumber = String.valueOf(number.getNationalNumber());
        } catch (NumberParseException e) {
            // On a parse failure userCountryMask stays null, so the empty result is returned.
            System.err.println("NumberParseException was thrown: " + e.toString());
        }

        if (userCountryMask != null) {
            final String cc = userCountryMask.getCc();

            if (Constants.AVAILABLE_COUNTRIES.contains(cc)) {
                // Tries growing prefixes of the national number. A later, longer match overwrites
                // the earlier one, but region, operator and city change only when the new value is
                // non-empty.
                for (int i = 1; i < nationalNumber.length(); i++) {
                    // The loop stops before the full length, so "9123456789" tries the prefixes
                    // "9" through "912345678" but never the whole number. Candidates are fetched
                    // per prefix and country, and only masks equal to the prefix are used.
                    List<NationalMask> nationalMasks = RepeatCountriesManager.getNationalMasks(nationalNumber.substring(0, i), cc);
                    if (nationalMasks != null) {
                        for (int j = 0; j < nationalMasks.size(); j++) {
                            String currMask = nationalMasks.get(j).getMask();
                            if (currMask.equals(nationalNumber.substring(0, i))) {
                                final NationalMask currentMask = nationalMasks.get(j);

                                // The country name is set only when the mask's cc matches a
                                // GeneralMask name exactly.
                                if (Utils.contains(currentMask.getCc())) {
                                    result.setCountry(getGeneralMask(GeneralMask.valueOf(currentMask.getCc())).getCountry());
                                }

                                // Replaced on every match, so the longest matching prefix wins;
                                // among equal masks for one prefix, the last in the list wins.
                                result.setNationalMask(currentMask);

                                if (!TextUtils.isEmpty(currentMask.getRegion()))
                                    result.setRegion(currentMask.getRegion());

                                if (!TextUtils.isEmpty(currentMask.getOperator()))
                                    result.setOperator(currentMask.getOperator());

                                if (!TextUtils.isEmpty(currentMask.getCity()))
                                    result.setCity(currentMask.getCity());
                            }
                        }

                    }

                }
            }
        }

        return result;
    }
}
