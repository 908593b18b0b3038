package app.core.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.S2i.s2i.R;
import com.selvara.activity.ViewCallback;
import com.selvara.util.Constants;

import java.io.File;

/**
 * Offers the newer SDK version the server announces: on confirmation the app's cached files are
 * cleared and the version's download page opens. The scan screen passes its callback so scanning
 * resumes when the dialog closes; it asks again after a postponement only once a clean has run
 * (isCacheReady).
 */
public class CacheCleaner {
    private static boolean cacheReady = false;

    private final Context context;
    private final ViewCallback callback;

    public CacheCleaner(Context context) {
        this(context, null);
    }

    public CacheCleaner(Context context, ViewCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public static boolean isCacheReady() {
        return cacheReady;
    }

    public void clean() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.util_update_title)
                .setMessage(context.getString(R.string.util_update_message, Constants.getSoftwareVersionName()))
                .setPositiveButton(R.string.util_update_ok, (dialog, which) -> update())
                .setNegativeButton(R.string.util_update_later, null)
                .setOnDismissListener(dialog -> {
                    if (callback != null) {
                        callback.resumeSending(false, true);
                    }
                })
                .show();
    }

    private void update() {
        deleteContents(context.getCacheDir());
        deleteContents(context.getExternalCacheDir());
        cacheReady = true;
        String url = Constants.getSoftwareDownloadUrl();
        if (!TextUtils.isEmpty(url)) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    private static void deleteContents(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            deleteContents(file);
            file.delete();
        }
    }
}
