/*
 * Subclasses the AndroidX FileProvider so callers can get a content Uri for a file and grant
 * another package access to it, using the application context and one fixed authority instead of
 * passing a Context.
 */
package com.oblafen.base;

import android.net.Uri;

import com.oblafen.base.utils.Utils;

import java.io.File;

public class FileProvider extends androidx.core.content.FileProvider {

    public static Uri getUriForFile(File file) {
        return getUriForFile(Utils.getApplicationContext(), getAuthority(), file);
    }

    public static void grantUriPermission(String toPackage, Uri uri, int modeFlags) {
        Utils.getApplicationContext().grantUriPermission(toPackage, uri, modeFlags);
    }

    public static String getAuthority() {
        return "com.oblafen.zwsh.fileprovider";
    }
}
