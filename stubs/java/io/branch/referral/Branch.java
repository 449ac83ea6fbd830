/*
 * Plain stand-in for the Branch deep-link SDK (io.branch.referral), which needs Branch's link service and
 * can't be had here. Written from the app's calls: initSession() answers at once, on the calling thread, with
 * the query parameters of the link that opened the activity, and with none when there was no link.
 */
package io.branch.referral;

import android.app.Activity;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch {

    private static final Branch INSTANCE = new Branch();

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    public static Branch getInstance() {
        return INSTANCE;
    }

    public boolean initSession(BranchReferralInitListener callback, Uri data, Activity activity) {
        if (data == null || data.isOpaque()) {
            // No link gives null params in this stub, unlike the Branch SDK, which answers later
            // with a params object of its own keys.
            callback.onInitFinished(null, null);
            return true;
        }
        JSONObject params = new JSONObject();
        try {
            for (String name : data.getQueryParameterNames()) {
                params.put(name, data.getQueryParameter(name));
            }
        } catch (JSONException e) {
            callback.onInitFinished(null, new BranchError(e.getMessage()));
            return false;
        }
        callback.onInitFinished(params, null);
        return true;
    }
}
