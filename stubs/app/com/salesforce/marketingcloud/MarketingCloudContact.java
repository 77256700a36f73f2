package com.salesforce.marketingcloud;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Plain stand-in for the marketing cloud SDK (not served): it keeps the contact's attributes and
 * push token in the app's storage instead of sending them to the marketing cloud.
 */
public class MarketingCloudContact {

    private final SharedPreferences store;

    private MarketingCloudContact(Context context) {
        store = context.getSharedPreferences("marketingcloud", Context.MODE_PRIVATE);
    }

    public static MarketingCloudContact get(Context context) {
        return new MarketingCloudContact(context);
    }

    public void setAttribute(String name, String value) {
        store.edit().putString("attr:" + name, value).apply();
    }

    public String getAttribute(String name) {
        return store.getString("attr:" + name, null);
    }

    public void setPushToken(String token) {
        store.edit().putString("pushToken", token).apply();
    }

    public String getPushToken() {
        return store.getString("pushToken", null);
    }
}
