/*
 * Stand-in for the outside app-update client, which no registry serves: written for this project
 * from its callers (LoadingDialog; the update checker hands on to it). It asks an update address,
 * a setting of the caller, for the newest version through okhttp. See README.md.
 */
package com.updater.client.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Checks the update address and opens the update. The address answers a GET with JSON:
 * {"versionCode": 12, "title": "...", "description": "...", "url": "...", "googlePlay": false}.
 */
public class UpdateManager {
    private static final OkHttpClient client = new OkHttpClient();
    private final Context context;
    private final String address;
    private UpdateInfo updateInfo;

    public UpdateManager(Context context, String address) {
        this.context = context.getApplicationContext();
        this.address = address;
    }

    /**
     * Asks the address for the newest version. Returns it, and keeps it for getUpdateInfo(), when
     * its versionCode is above the app's; else null. It blocks, so call it off the UI thread.
     */
    public UpdateInfo checkUpdate() throws IOException {
        String body;
        try (Response response = client.newCall(new Request.Builder().url(address).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " from " + address);
            }
            body = response.body().string();
        }
        try {
            JSONObject reply = new JSONObject(body);
            int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            updateInfo = reply.getInt("versionCode") > installed
                    ? new UpdateInfo(reply.optString("title", null), reply.optString("description", null),
                    reply.optString("url", null), reply.optBoolean("googlePlay"))
                    : null;
            return updateInfo;
        } catch (JSONException | PackageManager.NameNotFoundException e) {
            throw new IOException(e);
        }
    }

    /** The newer version found by the last checkUpdate(), or null. */
    public UpdateInfo getUpdateInfo() {
        return updateInfo;
    }

    /** Opens the update found by the last checkUpdate(). */
    public void update() {
        openUpdate(context, updateInfo.getUrl(), updateInfo.isGooglePlay());
    }

    /** Opens the update URL, or the app's Google Play page, with ACTION_VIEW. */
    public static void openUpdate(Context context, String url, boolean googlePlay) {
        Uri uri = googlePlay ? Uri.parse("market://details?id=" + context.getPackageName()) : Uri.parse(url);
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
