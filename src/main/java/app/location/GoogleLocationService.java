package app.location;

import android.content.Context;

import com.selvara.main.SelvaRaModule;

/**
 * The "google" location choice. Google's location SDK can't be had in this build, so it locates
 * through the platform as the fallback does.
 */
public class GoogleLocationService extends FallbackLocationService {

    public GoogleLocationService(Context context, String apiKey, int interval, SelvaRaModule.Language language) {
        super(context, apiKey, interval, language);
    }
}
