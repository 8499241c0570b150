/*
 * Builds BackendRequests, and lets a stored setting send them to another server while the path
 * stays the same.
 */
package com.elnoren.helpers.backend;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class BackendRequestFactory {

    /**
     * The setting "backend_url", when set (for example to http://127.0.0.1:8080), takes the place
     * of the url's scheme and host.
     */
    public static BackendRequest create(Context context, String url, BackendRequest.Method method) {
        String backendUrl = PreferenceManager.getDefaultSharedPreferences(context).getString("backend_url", null);
        if (!TextUtils.isEmpty(backendUrl)) {
            // The pattern removes only a lowercase scheme and the authority up to the first slash.
            // So a base plus a url whose path is /v3/lookup gives base/v3/lookup. A base that ends
            // in a slash would lead to a double slash.
            url = backendUrl + url.replaceFirst("^[a-z]+://[^/]+", "");
        }
        return new BackendRequest(url, method);
    }
}
