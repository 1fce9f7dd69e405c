/*
 * Checks PelvarexUtils against a fake installed package and against real shell commands. Package
 * lookup, the JSON package list and the version query run against Robolectric's shadow package
 * manager, filled before each test. The MAC address and callCmd tests run busybox on the host, so
 * they depend on it being on the PATH. The toast test reads the latest toast through ShadowToast.
 */
package com.pelvarex.wrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.widget.Toast;


import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PelvarexUtilsTest {

    private Context context;

    @Before
    public void installPackage() {
        context = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        // A mixed-case name, so the lookup below can show that case is ignored while the stored
        // spelling is kept.
        info.packageName = "com.Example.Player";
        info.versionCode = 7;
        // Registers the package in Robolectric's shadow package manager; nothing is installed on a
        // real device.
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    @Test
    public void packagesAreListedAndFoundIgnoringCase() throws Exception {
        assertTrue(PelvarexUtils.isPackageInstalled("com.Example.Player", context.getPackageManager()));
        assertFalse(PelvarexUtils.isPackageInstalled("com.example.missing", context.getPackageManager()));

        JSONArray all = PelvarexUtils.getPackagesInstalled(context);
        String listed = null;
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("package").equals("com.Example.Player")) {
                listed = all.getJSONObject(i).toString();
            }
        }
        // versionCode appears as the string "7", and the unset versionName appears as the string
        // "null", not as JSON null.
        assertEquals("{\"package\":\"com.Example.Player\",\"version\":\"7\",\"versionName\":\"null\"}", listed);

        // The all-capitals query still finds the package, and the reply gives the installed
        // spelling, not the spelling that was asked for.
        JSONObject found = PelvarexUtils.getPackageVersion(context, "COM.EXAMPLE.PLAYER");
        assertEquals("found", found.getString("status"));
        assertEquals("com.Example.Player", found.getString("package"));
        assertEquals("7", found.getString("version"));
        assertEquals("null", found.getString("versionName"));

        // A miss yields only status and package, with the name echoed as it was asked.
        assertEquals("{\"status\":\"not_found\",\"package\":\"com.example.missing\"}",
                PelvarexUtils.getPackageVersion(context, "com.example.missing").toString());
    }

    @Test
    public void macAddressComesFromFirstHwaddrLine() throws Exception {
        // Stays as the fallback string when no output line carries an HWaddr, which is also what
        // getDeviceMacAddress must return then.
        String expected = "no mac address";
        Process ifconfig = Runtime.getRuntime().exec(new String[] {"busybox", "ifconfig"});
        try (BufferedReader out = new BufferedReader(new InputStreamReader(ifconfig.getInputStream()))) {
            for (String line; (line = out.readLine()) != null; ) {
                // The expected address is the first non-space token after "HWaddr" on the first
                // line that has one.
                Matcher hwaddr = Pattern.compile("HWaddr (\\S+)").matcher(line);
                if (hwaddr.find()) {
                    expected = hwaddr.group(1);
                    break;
                }
            }
        }
        assertEquals(expected, PelvarexUtils.getDeviceMacAddress(context));
    }

    @Test
    public void callCmdGivesMatchingLineNullOrEmpty() {
        // callCmd returns the output line containing the filter text, null when no line contains
        // it, and an empty string when the program cannot be started at all.
        assertEquals("one two", PelvarexUtils.callCmd("busybox echo one two", "two"));
        assertNull(PelvarexUtils.callCmd("busybox echo one two", "three"));
        assertEquals("", PelvarexUtils.callCmd("/nonexistent/program", "two"));
    }

    @Test
    public void exceptionMessageShowsLongToast() {
        PelvarexUtils.displayExceptionMessage(context, "broken");
        assertEquals("broken", ShadowToast.getTextOfLatestToast());
        // Toast.LENGTH_LONG is checked, so a short toast would fail the test even with the right
        // text.
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }
}
