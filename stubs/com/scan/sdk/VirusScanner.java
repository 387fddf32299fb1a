/*
 * Stand-in for the virus-scan SDK (com.scan.sdk), whose cloud service cannot be had: a local
 * scanner written for this project. It hashes an app's APK with MD5 and looks the hash up in the
 * signature list that ships with it as res/raw/scan_signatures.txt. See README.md.
 */
package com.scan.sdk;

import android.content.Context;
import android.content.res.Resources;

import com.scan.sdk.data.AppInfo;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Matches APK files against the local signature list, one line per entry: md5,name,category,score. */
public class VirusScanner {
    private final Map<String, String[]> signatures = new HashMap<String, String[]>();

    public VirusScanner(Context context) throws IOException {
        Resources res = context.getResources();
        int id = res.getIdentifier("scan_signatures", "raw", context.getPackageName());
        BufferedReader reader = new BufferedReader(new InputStreamReader(res.openRawResource(id), "UTF-8"));
        try {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String[] fields = line.trim().split("\\s*,\\s*", 4);
                if (!line.trim().startsWith("#") && fields.length == 4) {
                    signatures.put(fields[0].toLowerCase(Locale.US), fields);
                }
            }
        } finally {
            reader.close();
        }
    }

    /** Hashes the APK at apkPath; the verdict comes from the entry that its MD5 matches, if any. */
    public AppInfo scan(String packageName, String apkPath) throws IOException {
        String md5 = md5(apkPath);
        String[] entry = signatures.get(md5);
        if (entry == null) {
            return new AppInfo(packageName, apkPath, md5, null, null, 0);
        }
        return new AppInfo(packageName, apkPath, md5, entry[1], entry[2], Integer.parseInt(entry[3]));
    }

    private static String md5(String path) throws IOException {
        if (path == null) {
            throw new IOException("no APK path");
        }
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        InputStream in = new FileInputStream(path);
        try {
            byte[] buffer = new byte[64 * 1024];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                digest.update(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return hex.toString();
    }
}
