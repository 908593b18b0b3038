package app.location;

import android.content.Context;

import com.selvara.main.SelvaRaModule;

/**
 * The "baidu" location choice. Baidu's location SDK can't be had in this build, so it locates
 * through the platform as the fallback does.
 */
public class BaiduLocationService extends FallbackLocationService {

    public BaiduLocationService(Context context, String apiKey, int interval, SelvaRaModule.Language language) {
        super(context, apiKey, interval, language);
    }
}
