/*
 * Shows a floating caller-information popup over other apps for one incoming number. onCreate adds
 * the popup window; onStartCommand reads the number from the first start and looks it up through
 * the REST API, falling back to the local cache or to offline data when the device is offline or
 * the request fails. setData and setOfflineData fill the name, operator, region, city and country
 * rows, then setNumber formats the number, wires the close and web-search buttons and makes the
 * popup visible. onDestroy saves a dragged position, removes the window and clears mView, which
 * late network callbacks check before touching the view.
 */
package com.galbetix.whocall.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.galbetix.whocall.R;
import com.galbetix.whocall.app.AppInfo;
import com.galbetix.whocall.database.CacheManager;
import com.galbetix.whocall.dto.Data;
import com.galbetix.whocall.dto.NotFoundInfo;
import com.galbetix.whocall.dto.PhoneInfoDto;
import com.galbetix.whocall.models.CountryInfo;
import com.galbetix.whocall.models.NationalMask;
import com.galbetix.whocall.util.Constants;
import com.galbetix.whocall.util.RestAPIHolder;
import com.galbetix.whocall.util.Utils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class IncomingCallService extends Service {

    /**
     * Extra key under which CallStateListener passes the incoming number.
     */
    public static final String EXTRA_INCOMING_NUMBER = "incomingNumber";
    private WindowManager windowManager;
    private View mView;
    /**
     * The number that is shown and searched: first the raw incoming number, which setNumber may
     * then rewrite to national form.
     */
    private String number;
    private WebView webView;
    private WindowManager.LayoutParams params;
    /**
     * Set once the drag handle is touched; onDestroy saves params.y only when this is true.
     */
    private boolean isPositionChanged;
    /**
     * The touch-down y within the handle, used as the reference point for each move step.
     */
    private int mDeltaY;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Old cache entries are pruned before this popup's lookup can read from or add to the
        // cache.
        CacheManager.clearOldCache();
        openPopupView();
    }

    private void openPopupView() {
        mView = LayoutInflater.from(this).inflate(R.layout.popup, null);
        ImageView dropDownView = (ImageView) mView.findViewById(R.id.dropDownView);
        // The window is full width and content height, is drawn as a system alert above other
        // apps, and is not focusable, so it does not take key input.
        this.params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;
        SharedPreferences preference = getSharedPreferences("WhoCallingPreferences", MODE_PRIVATE);
        // Restores the vertical offset that onDestroy saved after an earlier drag; 0 keeps the
        // popup at the top edge.
        params.y = preference.getInt("popupY", 0);
        windowManager = (WindowManager) getSystemService(Service.WINDOW_SERVICE);
        windowManager.addView(mView, params);

        // Dragging the handle moves the popup vertically
        dropDownView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        isPositionChanged = true;
                        mDeltaY = (int) event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The offset moves by half the finger's distance from the touch-down
                        // point. For a press at y 100 and a move event at y 140, params.y grows by
                        // 20, which moves the top-anchored popup down.
                        params.y -= (mDeltaY - event.getY()) / 2;
                        if (mView != null) {
                            windowManager.updateViewLayout(mView, params);
                        }
                        break;
                }
                // Consuming the down event is what keeps the following move events coming to this
                // listener.
                return true;
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the first start reads the number and runs the lookup; later starts while the
        // service lives are ignored, so the popup keeps the first caller.
        if (startId == 1) {
            number = intent.getStringExtra(EXTRA_INCOMING_NUMBER);
            getInfo(number);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mView != null) {
            if (isPositionChanged) {
                SharedPreferences preference = getSharedPreferences("WhoCallingPreferences", MODE_PRIVATE);
                preference.edit().putInt("popupY", params.y).commit();
            }
            WindowManager windowManager = (WindowManager) getSystemService(Service.WINDOW_SERVICE);
            // Clearing mView after removal tells pending callbacks and onPageFinished that the
            // popup is gone.
            windowManager.removeView(mView);
            mView = null;
        }
    }

    private void getInfo(final String incomingNumber) {
        if (AppInfo.isOnline()) {
            RestAPIHolder.getApi().getPhoneInfo3(Utils.getRawPhoneNumber(incomingNumber),
                    new Callback<PhoneInfoDto>() {
                        @Override
                        public void success(PhoneInfoDto phoneInfoDto, Response response) {
                            // The service may have been destroyed while the request ran; mView is
                            // then null and the response is dropped.
                            if (mView != null) {
                                // Found or not-found data fills the popup and is cached under the
                                // incoming number. A not-found status without data, or any other
                                // status, falls back to offline data, while a found status with
                                // null data leaves the popup unchanged.
                                if (phoneInfoDto.getStatus() == Constants.STATUS_FOUND) {
                                    Data data = phoneInfoDto.getData();
                                    if (data != null) {
                                        setData(data, incomingNumber);
                                        CacheManager.add(incomingNumber, data);
                                    }
                                } else if (phoneInfoDto.getStatus() == Constants.STATUS_NOT_FOUND) {
                                    Data data = phoneInfoDto.getData();
                                    if (data != null) {
                                        setData(data, incomingNumber);
                                        CacheManager.add(incomingNumber, data);
                                    } else {
                                        setOfflineData(incomingNumber);
                                    }
                                } else {
                                    setOfflineData(incomingNumber);
                                }
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // A network failure is handled the same way as being offline.
                            getCacheOrOffline(incomingNumber);
                        }
                    });
        } else {
            getCacheOrOffline(incomingNumber);
        }
    }

    public void getCacheOrOffline(String incomingNumber) {
        // A null number shows nothing; otherwise cached data takes priority over the offline
        // lookup.
        if (incomingNumber != null) {
            Data data = CacheManager.getCache(incomingNumber);
            if (mView != null) {
                if (data != null) {
                    setData(data, incomingNumber);
                } else {
                    setOfflineData(incomingNumber);
                }
            }
        }
    }

    /**
     * Fetches the Contact name against a phone number
     *
     * @param phoneNumber
     * @return null if unable to retrieve information
     */
    public String getContactName(String phoneNumber) {
        String contactName = null;
        // For a null or empty number the lookup is skipped, and the service's current number is
        // returned instead of null.
        if (phoneNumber != null && phoneNumber.length() != 0) {
            ContentResolver cr = getContentResolver();
            Uri uri = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            // PhoneLookup matches the number against stored contacts and the first matching row's
            // display name is used. contactName stays null when nothing matches or the query
            // returns no cursor.
            Cursor cursor = cr.query(uri, new String[]{
                    ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    contactName = cursor.getString(cursor.getColumnIndex(
                            ContactsContract.PhoneLookup.DISPLAY_NAME));
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        } else {
            contactName = number;
        }
        return contactName;
    }

    private void setCountry(String country) {
        mView.findViewById(R.id.popupInfoInnerContainer).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.countryLayout).setVisibility(View.VISIBLE);
        ((TextView) mView.findViewById(R.id.countryLabel)).setText(country);
    }

    private void setRegion(String region) {
        mView.findViewById(R.id.popupInfoInnerContainer).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.regionLayout).setVisibility(View.VISIBLE);
        ((TextView) mView.findViewById(R.id.regionLabel)).setText(region);
    }

    private void setCity(String city) {
        // An empty city leaves the row hidden, unlike the other row setters, which show whatever
        // they are given.
        if (city.length() != 0) {
            mView.findViewById(R.id.popupInfoInnerContainer).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.cityLayout).setVisibility(View.VISIBLE);
            ((TextView) mView.findViewById(R.id.cityLabel)).setText(city);
        }
    }

    private void setOperator(String operator) {
        mView.findViewById(R.id.popupInfoInnerContainer).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.operatorLayout).setVisibility(View.VISIBLE);
        ((TextView) mView.findViewById(R.id.operatorLabel)).setText(operator);
    }

    /**
     * The name goes through Html.fromHtml, so markup in a contact or API name is rendered rather
     * than shown as text.
     */
    private void setName(String name) {
        ((TextView) mView.findViewById(R.id.nameLabel)).setText(Html.fromHtml(name));
    }

    private void setNumber(String number, CountryInfo countryInfo) {
        // With a national clean mask known, the part of the number covered by the clean mask is
        // cut off and replaced. For example, a three-character clean mask, the number +12345 and a
        // national clean mask of 0 give 0345.
        if (countryInfo != null && countryInfo.getNationalCleanMask() != null) {
            this.number = countryInfo.getNationalCleanMask()
                    + number.substring(countryInfo.getCleanMask().length());
        }
        webView = (WebView) mView.findViewById(R.id.popupWebView);
        // Form data is not saved, and JavaScript is allowed for the search pages.
        webView.getSettings().setSaveFormData(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The popup may have been closed while the page loaded.
                if (mView != null) {
                    mView.findViewById(R.id.popupProgress).setVisibility(View.GONE);
                }
            }
        });
        ((TextView) mView.findViewById(R.id.popupNumber)).setText(this.number);
        // The popup becomes visible here, after the callers have filled its rows.
        mView.setVisibility(View.VISIBLE);
        mView.findViewById(R.id.popupClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopSelf();
            }
        });
        // Without a connection the search controls are hidden, so switchViews can only be reached
        // while online.
        if (!AppInfo.isOnline()) {
            mView.findViewById(R.id.searchContainer).setVisibility(View.GONE);
        } else {
            mView.findViewById(R.id.popupSearch).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchViews();
                }
            });
        }
    }

    private void switchViews() {
        // Toggles between the info rows and the web view. Each switch to the web view reloads a
        // Google search for the current, possibly rewritten, number, and the back arrow is wired
        // to toggle back.
        if (mView.findViewById(R.id.popupInfoContainer).getVisibility() == View.GONE) {
            mView.findViewById(R.id.popupInfoContainer).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.popupWebViewContainer).setVisibility(View.GONE);
            mView.findViewById(R.id.arrowBack).setVisibility(View.GONE);
        } else {
            mView.findViewById(R.id.popupInfoContainer).setVisibility(View.GONE);
            mView.findViewById(R.id.popupWebViewContainer).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.arrowBack).setVisibility(View.VISIBLE);
            webView.loadUrl("http://www.google.com/search?q=" + Uri.encode(number));
        }
        mView.findViewById(R.id.arrowBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchViews();
            }
        });
    }

    /**
     * Setting up data for UI
     *
     * @param data Data retrieved from API or cache
     */
    private void setData(Data data, String number) {
        // Each row is filled in priority order: the device contact name, then API data, then
        // offline data derived from the number. The city comes only from offline data.
        NotFoundInfo offlineInfo = Utils.getOfflineInfo(number);
        String name = getContactName(number);
        if (name != null) {
            setName(name);
        } else if (data.getName() != null) {
            setName(data.getName());
        } else {
            setName(number);
        }

        if (data.getOperator() != null) {
            setOperator(data.getOperator());
        } else if (offlineInfo != null) {
            if(offlineInfo.getOperator() != null) {
                setOperator(offlineInfo.getOperator());
            }
        }
        if (data.getRegion() != null) {
            setRegion(data.getRegion());
        } else if (offlineInfo != null) {
            if(offlineInfo.getRegion() != null) {
                setRegion(offlineInfo.getRegion());
            }
        }
        NationalMask nationalMask = null;
        if(offlineInfo != null) {
            nationalMask = offlineInfo.getNationalMask();
        }
        if (nationalMask != null) {
            if(nationalMask.getCity() != null) {
                setCity(nationalMask.getCity());
            }
        }
        // The country row and the number rewrite both use the mask matched by the number's leading
        // digits.
        CountryInfo countryInfo = AppInfo.getPhoneMaskByFirstDigits(number);
        if (countryInfo != null && countryInfo.getCountry() != null) {
            setCountry(countryInfo.getCountry());
        }
        // setNumber has to run last, because it reveals the popup.
        setNumber(number, countryInfo);
    }

    private void setOfflineData(String number) {
        // Same as setData, but without API data: the contact name or else the number, then the
        // offline operator, region and city.
        NotFoundInfo offlineInfo = Utils.getOfflineInfo(number);
        String name = getContactName(number);
        if (name != null) {
            setName(name);
        } else {
            setName(number);
        }
        if(offlineInfo != null) {
            if(offlineInfo.getOperator() != null) {
                setOperator(offlineInfo.getOperator());
            }
            if(offlineInfo.getRegion() != null) {
                setRegion(offlineInfo.getRegion());
            }
            NationalMask nationalMask = offlineInfo.getNationalMask();
            if (nationalMask != null) {
                if(nationalMask.getCity() != null) {
                    setCity(nationalMask.getCity());
                }
            }
        }
        CountryInfo countryInfo = AppInfo.getPhoneMaskByFirstDigits(number);
        if (countryInfo != null && countryInfo.getCountry() != null) {
            setCountry(countryInfo.getCountry());
        }
        setNumber(number, countryInfo);
    }
}
