/*
 * Runs NanogridHttpClient against an SdkStubServer started from a JSON data file, and checks how
 * answers reach the callbacks. An HTTP error status goes to onFailure with its code, a success
 * body is parsed into the response models, and cancelAll keeps a pending answer from being
 * delivered. Outcome implements both callback interfaces and releases a latch on any delivery, so
 * each test issues a request and then blocks on await. The server is started once for the class
 * and stopped after all its tests.
 */
package com.selvara.okhttp;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.selvara.okhttp.base.HttpClientCallback;
import com.selvara.okhttp.base.HttpClientCallbackForAndroid;
import com.selvara.okhttp.nanogrid.NanogridHttpClient;
import com.selvara.okhttp.nanogrid.model.ClientInitRequestModel;
import com.selvara.okhttp.nanogrid.model.ClientinitResponseModel;
import com.selvara.okhttp.nanogrid.model.NanogridDecodersRequestModel;
import com.selvara.okhttp.nanogrid.model.NanogridDecodeRecord;
import com.selvara.okhttp.nanogrid.model.NanogridDecodersResponseModel;
import com.selvara.okhttp.nanogrid.model.S2iScanHistoryListRequestModel;
import com.selvara.okhttp.nanogrid.model.SoftwareShootingMode;
import com.selvara.okhttp.nanogrid.model.UniqueDevice;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.SdkStubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The client library against the server stand-in, started here on a free port; the example host
 * resolves to loopback through the hosts file the build gives the JVM (-Djdk.net.hosts.file).
 */
public class HttpClientTest {

    private static SdkStubServer server;
    private static String serviceUrl;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the OS pick a free port; getPort then gives the one actually bound, which
        // the service URL is built from.
        server = SdkStubServer.start(0, new File("stubs/stubserver/data.json"));
        serviceUrl = "http://svc.scanservice.example:" + server.getPort() + "/api/svc";
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Keeps what reaches the callback. */
    static class Outcome<T> implements HttpClientCallback<T>, HttpClientCallbackForAndroid<T> {
        /**
         * Counted down by whichever callback fires; await and the cancel test both wait on it.
         */
        final CountDownLatch done = new CountDownLatch(1);
        T result;
        Object request;
        /**
         * Stays 0 unless onFailure runs, so a non-zero code shows the failure path was taken.
         */
        int code;

        public void onSuccess(T result) {
            this.result = result;
            done.countDown();
        }

        public void onSuccess(Object request, T result) {
            this.request = request;
            // Records the request before delegating, so the latch is released only after both
            // fields are set.
            onSuccess(result);
        }

        public void onFailure(int code, String message) {
            this.code = code;
            done.countDown();
        }

        Outcome<T> await() throws InterruptedException {
            // Fails the test after 10 seconds without an answer instead of blocking forever;
            // returning this lets a field be read in the same expression.
            assertTrue("no answer", done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    /**
     * Builds a client for the callback form of the API; the raw cast is needed because the outcome
     * is wildcard-typed. The remaining arguments are fixed test values.
     */
    private static NanogridHttpClient client(String userToken, Outcome<?> outcome) {
        return new NanogridHttpClient(serviceUrl, "abclove-service-token", "com.selvara.abclove", userToken,
                "release:test", (HttpClientCallback) outcome, true, 5000, "test-agent", new ByteArrayInputStream(new byte[0]));
    }

    private static ClientInitRequestModel init(String udid) {
        ClientInitRequestModel model = new ClientInitRequestModel();
        model.setUdid(udid);
        model.setDeviceType("robolectric");
        return model;
    }

    @Test
    public void errorStatusReachesOnFailure() throws Exception {
        Outcome<NanogridDecodeRecord> outcome = new Outcome<>();
        // A user token the server never issued, so the history request is answered with 401.
        client("token-never-issued", outcome).getScanHistoryList(new S2iScanHistoryListRequestModel());
        assertEquals(401, outcome.await().code);
    }

    @Test
    public void answersAreParsedIntoModels() throws Exception {
        Outcome<ClientinitResponseModel> init = new Outcome<>();
        client(null, init).clientinit(init("udid-2"));
        List<Long> modes = new ArrayList<>();
        // The shooting-mode ids come back in the order the server lists them; the gaps (no 4 or 8)
        // are part of the expected data.
        for (SoftwareShootingMode mode : init.await().result.getSoftware().getSoftwareShootingMode()) {
            modes.add(mode.getShootingMode().getId());
        }
        assertEquals(Arrays.asList(1L, 2L, 3L, 5L, 6L, 7L, 9L), modes);
        assertEquals(1L, init.result.getUniqueDevice().getDevice().getDeviceConfig().getId());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 200x200 PNG of a QR code is generated here and sent as Base64, so the request carries
        // a real encoded image.
        MatrixToImageWriter.writeToStream(new QRCodeWriter().encode("0011000010030003", BarcodeFormat.QR_CODE, 200, 200), "PNG", png);
        NanogridDecodersRequestModel model = new NanogridDecodersRequestModel();
        model.setBase64String(Base64.getEncoder().encodeToString(png.toByteArray()));
        UniqueDevice device = new UniqueDevice();
        device.setUdid("udid-2");
        model.setUniqueDevice(device);
        Outcome<NanogridDecodersResponseModel> decode = new Outcome<>();
        Object request = new Object();
        // This constructor takes the Android-style callback, which also receives the request
        // object passed to nanoGridDecodersForAndroid; assertSame below checks that it is handed
        // back unchanged.
        new NanogridHttpClient(serviceUrl, "abclove-service-token", "com.selvara.abclove", null, "release:test",
                (HttpClientCallbackForAndroid) decode, false, "test-agent", null).nanoGridDecodersForAndroid(request, model);
        NanogridDecodersResponseModel response = decode.await().result;
        assertSame(request, decode.request);
        assertEquals(2, response.getResultCode());
        assertEquals(2, response.getNanogrid().getNanogridProduct().getDecodeResultType());
        assertEquals(1, response.getDecodeRecord().getDecodeCount());
    }

    @Test
    public void cancelAllStopsDelivery() throws Exception {
        Outcome<ClientinitResponseModel> outcome = new Outcome<>();
        NanogridHttpClient client = client(null, outcome);
        client.clientinit(init("udid-3"));
        // Cancelling right after issuing leaves the request pending; two seconds with no latch
        // release shows that neither success nor failure was delivered.
        client.cancelAll();
        assertFalse(outcome.done.await(2, TimeUnit.SECONDS));
    }
}
