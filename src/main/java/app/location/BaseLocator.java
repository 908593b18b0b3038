package app.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.S2i.s2i.R;
import com.selvara.location.model.LocateStateChangeMessage;
import com.selvara.location.model.S2iLocation;
import com.selvara.main.SelvaRaModule;
import com.selvara.util.GlobInfo;

import org.greenrobot.eventbus.EventBus;

/**
 * Base of the locators that S2iClientManager runs while a camera screen is shown. A subclass
 * fills location with each fix; this class posts the locating state as a sticky
 * LocateStateChangeMessage for the screens that show it.
 */
public abstract class BaseLocator {
    /**
     * A session that brings no fix within this time is reported as stopped, with a location error.
     */
    private static final long TIMEOUT_MILLIS = 30000L;

    protected final Context context;
    /**
     * Seconds between fixes.
     */
    protected final int interval;
    protected final SelvaRaModule.Language language;
    protected S2iLocation location;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = this::onTimeout;

    /**
     * apiKey is a vendor SDK's key; platform location needs none, so it is not kept.
     */
    protected BaseLocator(Context context, String apiKey, int interval, SelvaRaModule.Language language) {
        this.context = context;
        this.interval = interval;
        this.language = language;
    }

    public void startLocating() {
        postState(LocateStateChangeMessage.LocateState.LOCATING);
    }

    public void stopLocating() {
        handler.removeCallbacks(timeout);
    }

    public S2iLocation getLocation() {
        return location;
    }

    protected void onLocationAcquired() {
        handler.removeCallbacks(timeout);
        postState(LocateStateChangeMessage.LocateState.OPEN);
    }

    protected void onLocatingStopped() {
        postState(LocateStateChangeMessage.LocateState.CLOSED);
    }

    /**
     * Restarts the wait for the first fix.
     */
    protected void startTimeout() {
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, TIMEOUT_MILLIS);
    }

    private void onTimeout() {
        GlobInfo.setErrorCode(-1);
        GlobInfo.setErrorInfo(context.getString(R.string.s2i_location_poor_network_or_gps_android));
        onLocatingStopped();
    }

    private void postState(LocateStateChangeMessage.LocateState state) {
        EventBus.getDefault().postSticky(new LocateStateChangeMessage(state));
    }
}
