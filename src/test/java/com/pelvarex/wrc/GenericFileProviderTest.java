/*
 * Writes a small file into the app's private files directory, asks FileProvider for a content URI
 * under the app's authority, and checks both the URI's exact form and that reading it back through
 * the content resolver returns the same bytes.
 */
package com.pelvarex.wrc;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GenericFileProviderTest {

    @Test
    public void appFileGetsContentUriThatReadsBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getFilesDir(), "shared.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("from the app".getBytes(StandardCharsets.UTF_8));
        }
        // The authority string must match the provider the manifest registers, or getUriForFile
        // throws IllegalArgumentException instead of returning a URI.
        Uri uri = FileProvider.getUriForFile(context, "com.pelvarex.wrc.fileprovider", file);
        // FileProvider builds the path as the name its path configuration gives the files
        // directory ("files" here), then the file's path below that directory.
        assertEquals("content://com.pelvarex.wrc.fileprovider/files/shared.txt", uri.toString());
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            assertEquals("from the app", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
