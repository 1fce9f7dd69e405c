/*
 * Static helpers that report installed packages as JSON, look up a single package, show error text
 * as a long toast, and pull one line from a shell command's output. The package helpers show JSON
 * errors to the user through displayExceptionMessage instead of throwing them. The command reader
 * shares no state with the package queries.
 */
package com.pelvarex.wrc;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PelvarexUtils {

    public static void displayExceptionMessage(Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        toast.show();
    }

    public static boolean isPackageInstalled(String packagename, PackageManager pm) {
        try {
            // Flags 0 asks for no extra detail; only a NameNotFoundException turns into false, and
            // other exceptions propagate.
            pm.getPackageInfo(packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    public static JSONArray getPackagesInstalled(Context context) {
        // Retrieve all installed packages.
        final PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_META_DATA);

        JSONArray list = new JSONArray();

        for (PackageInfo packageInfo : packages) {
            JSONObject data = new JSONObject();
            try {
                data.put("package", packageInfo.packageName);
                // versionCode and versionName are stored as strings; a null versionName becomes
                // "null" through String.valueOf.
                data.put("version", String.valueOf(packageInfo.versionCode));
                data.put("versionName", String.valueOf(packageInfo.versionName));
            } catch (JSONException e) {
                PelvarexUtils.displayExceptionMessage(context, e.toString());
            }
            // The object is added even if a put failed, so an entry can lack some keys.
            list.put(data);
        }

        return list;

    }

    public static JSONObject getPackageVersion(Context context, String pkg) {

        // Retrieve all installed packages.
        final PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_META_DATA);

        JSONObject data = new JSONObject();
        Log.i("Get Package Version >>", pkg);
        try {
            data.put("status", "not_found");
            data.put("package", pkg);

            for (PackageInfo packageInfo : packages) {
                // Case-insensitive match: a query for Com.Example.App finds com.example.app, and
                // the result reports the installed spelling. The break means the first match wins.
                if (pkg.toLowerCase().equals(packageInfo.packageName.toLowerCase())) {
                    data = new JSONObject();
                    data.put("status", "found");
                    data.put("package", packageInfo.packageName);
                    data.put("version", String.valueOf(packageInfo.versionCode));
                    data.put("versionName", String.valueOf(packageInfo.versionName));

                    break;
                }

            }

        } catch (JSONException e) {
            PelvarexUtils.displayExceptionMessage(context, e.toString());
        }

        Log.i("Installed Version >>", data.toString());

        return data;

    }

    public static String getDeviceMacAddress(Context context) {
        // reads the HWaddr line printed by busybox ifconfig
        String address = "";

        String line = callCmd("busybox ifconfig", "HWaddr");
        // No matching line gives this text, while a failed command returns "" and falls through to
        // an empty address.
        if (line == null) return "no mac address";

        if (line.length() > 0 && line.contains("HWaddr")) {
            // Takes the text after HWaddr up to but not including the last character, then strips
            // spaces: "HWaddr AA:BB " becomes AA:BB.
            address = line.substring(line.indexOf("HWaddr") + 6, line.length() - 1);
            if (address.length() > 1) address = address.replaceAll(" ", "");
        }
        return address;
    }

    // Returns the first output line containing text, null if none does, "" on failure.
    public static String callCmd(String command, String text) {
        String line;
        BufferedReader reader;
        try {
            // Runtime.exec splits the command on whitespace and starts it without a shell; only
            // standard output is read.
            Process process = Runtime.getRuntime().exec(command);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            // Reads until the first line containing text or end of output.
            do {
                line = reader.readLine();
            } while (line != null && !line.contains(text));
            reader.close();
            process.destroy();
            return line;
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }
}
