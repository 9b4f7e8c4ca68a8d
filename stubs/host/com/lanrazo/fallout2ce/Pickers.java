package com.lanrazo.fallout2ce;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;

import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the system's document pickers: answers the picker that an activity started with
 * the given path, as a document of the storage provider, or as cancelled with no path.
 */
final class Pickers {
    private Pickers() {
    }

    /** Answers the activity's pending picker; false when it started none. */
    static boolean answer(Activity activity, String path) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        if (request == null) {
            return false;
        }
        Intent picked = null;
        if (path != null) {
            String action = request.intent.getAction();
            File file = new File(path).getAbsoluteFile();
            if (Intent.ACTION_CREATE_DOCUMENT.equals(action) && file.isDirectory()) {
                file = new File(file, request.intent.getStringExtra(Intent.EXTRA_TITLE));
            }
            Uri uri = Intent.ACTION_OPEN_DOCUMENT_TREE.equals(action)
                    ? DocumentsContract.buildTreeDocumentUri(StorageProvider.AUTHORITY, file.getPath())
                    : DocumentsContract.buildDocumentUri(StorageProvider.AUTHORITY, file.getPath());
            picked = new Intent().setData(uri);
        }
        shadow.receiveResult(request.intent, picked != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, picked);
        return true;
    }
}
