/*
 * Checks that location tracking runs alongside the only-OTG UVC scan screen, using UvcJobsTest's
 * helpers: clientConfig runs client init with chosen server fields, scan walks from the launcher
 * to a screen, and attach plugs in a USB camera. Positions are fed through the LocationManager
 * shadow, and the Geocoder shadow turns any position into one fixed address, so assertions can
 * compare plain strings. Each test relies on setUp's permissions, started server and QR picture
 * coming before clientConfig. tearDown clears the statics and restores the locationSDK key that
 * the interval test rewrites.
 */
package app.location;

import static app.scan.ui.UvcJobsTest.attach;
import static app.scan.ui.UvcJobsTest.clientConfig;
import static app.scan.ui.UvcJobsTest.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;

import androidx.test.core.app.ApplicationProvider;

import app.scan.ui.UvcJobsTest;

import com.selvara.abclove.AppDriver;
import com.selvara.activity.S2iDecodeSuccessActivity;
import com.selvara.eventbus.message.DecodeBaseMessage;
import com.selvara.main.S2iClientManager;
import com.selvara.okhttp.nanogrid.model.NanogridDecodersResponseModel;
import com.selvara.s2iuvc.R;
import com.selvara.s2iuvc.activity.S2iNormalUvcActivity;
import com.selvara.util.GlobInfo;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Location while a camera screen (here the UVC screen, in only-OTG mode) is resumed: the locator
 * that the SDK config names runs on Robolectric's LocationManager shadow, and the geocoder below
 * gives the address.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = LocationJobsTest.DemoGeocoder.class)
public class LocationJobsTest {
    final Application app = ApplicationProvider.getApplicationContext();
    final AppDriver driver = new AppDriver();
    /**
     * The app's LocationManager shadow: tests feed fixes, switch providers and read registered
     * requests and listeners through it.
     */
    final ShadowLocationManager locations = shadowOf(app.getSystemService(LocationManager.class));

    /** Host stand-in for the device's geocoder service: every position is at the demo address. */
    @Implements(Geocoder.class)
    public static class DemoGeocoder {
        /**
         * Ignores the coordinates and maxResults and returns one address, so any simulated fix
         * geocodes to the same address line the tests expect.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.CHINA);
            address.setCountryName("China");
            address.setAdminArea("Guangdong");
            address.setLocality("Shenzhen");
            address.setSubLocality("Nanshan");
            address.setFeatureName("1 Demo Road");
            address.setAddressLine(0, "1 Demo Road, Nanshan, Shenzhen");
            return Collections.singletonList(address);
        }
    }

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE);
        AppDriver.startServer();
        // An attached camera then yields frames holding the GENUINE code, which decode to a known
        // result.
        UvcJobsTest.picture(UvcJobsTest.GENUINE);
    }

    @After
    public void tearDown() throws Exception {
        driver.closeAll();
        UvcJobsTest.reset();
        // sdkConfig returns the live static object, so the interval test's writes would outlast
        // it; putting this value back keeps later tests on the same locator.
        sdkConfig().put("locationSDK", "google");
    }

    /** The locator runs while the screen is resumed, and the decode request carries the fix. */
    @Test
    public void locatorRunsWithTheScreenAndTheDecodeCarriesItsFix() {
        // A server interval new to the app: client init restarts location before the screen does.
        clientConfig(driver, software -> software.addProperty("gpsIntervalTime", 30), "OTG");
        S2iNormalUvcActivity uvc = scan(driver, S2iNormalUvcActivity.class);
        // The GPS-off tip that gpsOffTipOpensLocationSettings shows stays hidden while GPS is
        // enabled.
        assertFalse(uvc.findViewById(R.id.ll_gps).isShown());
        locations.simulateLocation(fix(22.54, 113.93));
        // The address arrives only after the fix has gone through the geocoder, so this polls for
        // up to 5 s.
        assertTrue(driver.waitUntil(() -> "1 Demo Road, Nanshan, Shenzhen".equals(S2iClientManager.getInstance().getS2iLocation().getAddress()), 5000));
        assertEquals(R.drawable.gps_open_otg, icon(uvc));
        AppDriver.snapshot(uvc, "uvc-located");
        attach(app, "USB 2.0 Camera");
        assertTrue(driver.waitUntil(() -> uvc.findViewById(R.id.decode_button).isShown(), 20000));
        // Detail posts a sticky DecodeBaseMessage whose response model carries the fix and address
        // sent with the decode request.
        uvc.findViewById(R.id.dec_result_detail).performClick();
        NanogridDecodersResponseModel decoded = EventBus.getDefault().getStickyEvent(DecodeBaseMessage.class).getDecodersResponseModel();
        assertEquals(22.54, decoded.getLatitude(), 1e-9);
        assertEquals(113.93, decoded.getLongitude(), 1e-9);
        assertEquals("1 Demo Road, Nanshan, Shenzhen", decoded.getAddress());
        driver.waitFor(S2iDecodeSuccessActivity.class, 5000);
        // Once the success screen has opened, no location listener may remain, so updates stop
        // when the scan screen leaves.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    /** No fix within 30 s: the error code and text that decode requests upload, and the closed icon. */
    @Test
    public void failedFixSetsTheErrorCodeAndText() {
        // Clearing the error state first means the -1 and the text checked below can only come
        // from the failed fix.
        GlobInfo.setErrorCode(0);
        GlobInfo.setErrorInfo("");
        clientConfig(driver, "OTG");
        S2iNormalUvcActivity uvc = scan(driver, S2iNormalUvcActivity.class);
        // Advances the main looper's clock 30 s with no fix simulated, reaching the no-fix
        // timeout; step then lets the screen react.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        driver.step();
        assertEquals(-1, GlobInfo.getErrorCode());
        assertEquals(app.getString(com.S2i.s2i.R.string.s2i_location_poor_network_or_gps_android), GlobInfo.getErrorInfo());
        assertEquals(R.drawable.gps_close_otg, icon(uvc));
    }

    /** GPS switched off: the tip shows, and its button opens the location settings. */
    @Test
    public void gpsOffTipOpensLocationSettings() {
        // Switched off before client init and scan, so the screen finds GPS off when it resumes.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        clientConfig(driver, "OTG");
        S2iNormalUvcActivity uvc = scan(driver, S2iNormalUvcActivity.class);
        assertTrue(uvc.findViewById(R.id.ll_gps).isShown());
        AppDriver.snapshot(uvc, "uvc-gps-off");
        uvc.findViewById(R.id.btn_settinggps).performClick();
        // Robolectric records the started intent instead of launching it; its action must be the
        // location-source settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(uvc).getNextStartedActivity().getAction());
    }

    /**
     * The SDK config's locationSDK picks the locator: the HMS one asks the network provider every
     * 5 s; the others ask every enabled provider at the server's interval (under 1 s: 5 s).
     */
    @Test
    public void locatorChoiceAndIntervalFromTheServer() throws Exception {
        // With the network provider enabled, the locators other than the first one register on
        // both providers.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Each restart gets a distinct argument: 1000, 1001, and so on across both loops.
        int restart = 1000;
        for (int serverInterval : new int[]{60, 0}) {
            clientConfig(driver, software -> software.addProperty("gpsIntervalTime", serverInterval), "OTG");
            // Worked values: server 60 gives 60000 ms; server 0 is under 1, so 5 is used, giving
            // 5000 ms.
            long expected = (serverInterval < 1 ? 5 : serverInterval) * 1000L;
            for (String sdk : new String[]{"huawei", "baidu", "google", "fallback"}) {
                sdkConfig().put("locationSDK", sdk);
                // The singleton-list assertions rely on each restart leaving exactly one request
                // per provider, not adding to the earlier ones.
                S2iClientManager.getInstance().restartLocation(restart++);
                if (sdk.equals("huawei")) {
                    // The first choice registers nothing on GPS and a fixed 5000 ms network
                    // request, whatever the server interval is.
                    assertEquals(Collections.emptyList(), intervals(LocationManager.GPS_PROVIDER));
                    assertEquals(Collections.singletonList(5000L), intervals(LocationManager.NETWORK_PROVIDER));
                } else {
                    assertEquals(Collections.singletonList(expected), intervals(LocationManager.GPS_PROVIDER));
                    assertEquals(Collections.singletonList(expected), intervals(LocationManager.NETWORK_PROVIDER));
                }
            }
        }
    }

    /**
     * Interval in ms of each request registered for the provider, in the shadow's order; an empty
     * list when none is registered.
     */
    private List<Long> intervals(String provider) {
        List<Long> out = new ArrayList<>();
        for (LocationRequest request : locations.getLocationRequests(provider)) {
            out.add(request.getIntervalMillis());
        }
        return out;
    }

    /**
     * Stamped with the current time and named for the GPS provider; only latitude, longitude and
     * time are set.
     */
    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static int icon(S2iNormalUvcActivity uvc) {
        // The resource id the drawable was inflated from, so icon states compare as drawable ids.
        return shadowOf(((ImageView) uvc.findViewById(R.id.iv_locate_state_otg)).getDrawable()).getCreatedFromResId();
    }

    /** The SDK config (assets/s2i_config.json) as GlobInfo holds it once read. */
    private static JSONObject sdkConfig() {
        // Read by reflection from GlobInfo's private static field; callers change the config the
        // app itself reads.
        return ReflectionHelpers.getStaticField(GlobInfo.class, "sdkConfig");
    }
}
