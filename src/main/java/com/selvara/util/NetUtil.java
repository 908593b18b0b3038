/*
 * Network helpers for the SDK: a connectivity check, environment-specific service addresses and
 * localized messages for HTTP and SDK-defined status codes. The environment comes from
 * getServerType, which takes the configured web service URL, or the one GlobInfo reads from the
 * application, and classifies it by substring as development, test or live. getDocServer,
 * getChartServer and getTraceServer branch on that result. Most methods read
 * S2iClientManager.ThisApplication, so it must be set before they are called.
 */
package com.selvara.util;

import android.content.Context;
import android.net.ConnectivityManager;

import com.S2i.s2i.R;
import com.selvara.main.S2iClientManager;

/**
 * 网络处理类
 */
public class NetUtil {
    /**
     * 检测网络是否可用
     *
     * @return false 不可用，true 可用
     */
    public static boolean checkNetworkState() {
        // The connectivity service is looked up from the application context on every call, so the
        // answer reflects the current network.
        ConnectivityManager manager = (ConnectivityManager) S2iClientManager.ThisApplication.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, getActiveNetworkInfo gives null and the method returns false
        // instead of failing. Otherwise, the network's own availability flag decides.
        return manager.getActiveNetworkInfo() != null && manager.getActiveNetworkInfo().isAvailable();
    }

    /**
     * 获取返回给用户的帮助文档的服务地址
     *
     * @return String 服务地址
     */
    public static String getDocServer() {
        // The live address is the default; only TEST_SERVER and DEV_SERVER replace it, so
        // LIVE_SERVER needs no case.
        String rtnVal = "http://doc.sdkvendor.example/api";

        switch (getServerType()) {
            case TEST_SERVER:
                rtnVal = "http://dec.doc.sdkvendor.example/api";
                break;

            case DEV_SERVER:
                rtnVal = "http://dev.doc.sdkvendor.example/api";
                break;
        }

        return rtnVal;
    }

    public static String getChartServer() {
        // Only LIVE_SERVER gets the first dashboard host; the test and development environments
        // both use the second one.
        return getServerType() == SERVER_TYPE.LIVE_SERVER ? "https://erp.sdkvendor.example/#!/dashboard/product" : "https://erp5.sdkvendor.example/#!/dashboard/product";
    }

    /**
     * http 状态码常见说明列表
     *
     * @param httpStatusCode 状态码
     * @return String   对应状态码的说明
     */
    public static String getHttpStatusCodePromptInfo(int httpStatusCode) {
        // Every branch below, including default, overwrites this start value.
        String rtnVal = "";

        // Each case loads a string resource through the application, so the text follows the app's
        // current locale.
        switch (httpStatusCode) {
            // 自定义的
            case -1:
                rtnVal = S2iClientManager.ThisApplication.getString(R.string.s2i_net_request_error);
                break;

            case -10001:
                rtnVal = S2iClientManager.ThisApplication.getString(R.string.s2i_http_status_code_ssl);
                break;

            // http 常见的
            case 400:
                rtnVal = S2iClientManager.ThisApplication.getString(R.string.s2i_http_status_code_400);
                break;

            case 401:
                rtnVal = S2iClientManager.ThisApplication.getString(R.string.s2i_http_status_code_401);
                break;

            case 403:
                rtnVal = S2iClientManager.ThisApplication.getString(R.string.s2i_http_status_code_403);
                break;

            case 404:
                rtnVal = S2iClientManager.ThisApplication.getString(R.string.s2i_http_status_code_404);
                break;

            case 405:
                rtnVal = S2iClientManager.ThisApplication.getString(R.string.s2i_http_status_code_405);
                break;

            case 409:
                rtnVal = S2iClientManager.ThisApplication.getString(R.string.s2i_http_status_code_409);
                break;

            // Codes 420 through 425 use login-specific message resources.
            case 420:
                rtnVal = S2iClientManager.ThisApplication.getString(R.string.s2i_http_status_code_login_420);
                break;
            case 421:
                rtnVal = S2iClientManager.ThisApplication.getString(R.string.s2i_http_status_code_login_421);
                break;
            case 422:
                rtnVal = S2iClientManager.ThisApplication.getString(R.string.s2i_http_status_code_login_422);
                break;
            case 423:
                rtnVal = S2iClientManager.ThisApplication.getString(R.string.s2i_http_status_code_login_423);
                break;
            case 424:
                rtnVal = S2iClientManager.ThisApplication.getString(R.string.s2i_http_status_code_login_424);
                break;
            case 425:
                rtnVal = S2iClientManager.ThisApplication.getString(R.string.s2i_http_status_code_login_425);
                break;

            // The 460 to 499 range has its own resources, but not for every code: 464-466,
            // 481-485, 492, 493 and 495 fall through to the default.
            case 460:
                rtnVal = S2iClientManager.ThisApplication.getString(R.string.s2i_http_status_code_460);
                break;
            case 461:
                rtnVal = S2iClientManager.ThisApplication.getString(R.string.s2i_http_status_code_461);
                break;
            case 462:
                rtnVal = S2iClientManager.ThisApplication.getString(R.string.s2i_http_status_code_462);
                break;
            case 463:
                rtnVal = S2iClientManager.ThisApplication.getString(R.string.s2i_http_status_code_463);
                break;

            case 467:
                rtnVal = S2iClientManager.ThisApplication.getString(R.string.s2i_http_status_code_467);
                break;
            case 468:
                rtnVal = S2iClientManager.ThisApplication.getString(R.string.s2i_http_status_code_468);
                break;
            case 469:
                rtnVal = S2iClientManager.ThisApplication.getString(R.string.s2i_http_status_code_469);
                break;
            case 470:
                rtnVal = S2iClientManager.ThisApplication.getString(R.string.s2i_http_status_code_470);
                break;
            case 471:
                rtnVal = S2iClientManager.ThisApplication.getString(R.string.s2i_http_status_code_471);
                break;
            case 472:
                rtnVal = S2iClientManager.ThisApplication.getString(R.string.s2i_http_status_code_472);
                break;
            case 473:
                rtnVal = S2iClientManager.ThisApplication.getString(R.string.s2i_http_status_code_473);
                break;
            case 474:
                rtnVal = S2iClientManager.ThisApplication.getString(R.string.s2i_http_status_code_474);
                break;
            case 475:
                rtnVal = S2iClientManager.ThisApplication.getString(R.string.s2i_http_status_code_475);
                break;
            case 476:
                rtnVal = S2iClientManager.ThisApplication.getString(R.string.s2i_http_status_code_476);
                break;

            case 477:
                rtnVal = S2iClientManager.ThisApplication.getString(R.string.s2i_http_status_code_477);
                break;
            case 478:
                rtnVal = S2iClientManager.ThisApplication.getString(R.string.s2i_http_status_code_478);
                break;
            case 479:
                rtnVal = S2iClientManager.ThisApplication.getString(R.string.s2i_http_status_code_479);
                break;
            case 480:
                rtnVal = S2iClientManager.ThisApplication.getString(R.string.s2i_http_status_code_480);
                break;
            case 486:
                rtnVal = S2iClientManager.ThisApplication.getString(R.string.s2i_http_status_code_486);
                break;
            case 487:
                rtnVal = S2iClientManager.ThisApplication.getString(R.string.s2i_http_status_code_487);
                break;
            case 488:
                rtnVal = S2iClientManager.ThisApplication.getString(R.string.s2i_http_status_code_488);
                break;
            case 489:
                rtnVal = S2iClientManager.ThisApplication.getString(R.string.s2i_http_status_code_489);
                break;
            case 490:
                rtnVal = S2iClientManager.ThisApplication.getString(R.string.s2i_http_status_code_490);
                break;

            case 491:
                rtnVal = S2iClientManager.ThisApplication.getString(R.string.s2i_http_status_code_491);
                break;
            case 494:
                rtnVal = S2iClientManager.ThisApplication.getString(R.string.s2i_http_status_code_494);
                break;
            case 496:
                rtnVal = S2iClientManager.ThisApplication.getString(R.string.s2i_http_status_code_496);
                break;
            case 497:
                rtnVal = S2iClientManager.ThisApplication.getString(R.string.s2i_http_status_code_497);
                break;
            case 498:
                rtnVal = S2iClientManager.ThisApplication.getString(R.string.s2i_http_status_code_498);
                break;
            case 499:
                rtnVal = S2iClientManager.ThisApplication.getString(R.string.s2i_http_status_code_499);
                break;
            case 500:
                rtnVal = S2iClientManager.ThisApplication.getString(R.string.s2i_http_status_code_500);
                break;

            case 502:
                rtnVal = S2iClientManager.ThisApplication.getString(R.string.s2i_http_status_code_502);
                break;

            case 525:
                rtnVal = S2iClientManager.ThisApplication.getString(R.string.s2i_http_status_code_525);
                break;

            case 526:
                rtnVal = S2iClientManager.ThisApplication.getString(R.string.s2i_http_status_code_526);
                break;

            case 527:
                rtnVal = S2iClientManager.ThisApplication.getString(R.string.s2i_http_status_code_527);
                break;

            case 528:
                rtnVal = S2iClientManager.ThisApplication.getString(R.string.s2i_http_status_code_528);
                break;

            case 530:
                rtnVal = S2iClientManager.ThisApplication.getString(R.string.s2i_http_status_code_530);
                break;

            case 532:
                rtnVal = S2iClientManager.ThisApplication.getString(R.string.s2i_http_status_code_532);
                break;

            default:
                // Unlisted codes are shown offset by 1234 rather than raw. For example, 418 gives
                // "ErrorCode：1652" and 0 gives "ErrorCode：1234".
                rtnVal = "ErrorCode：" + (1234 + httpStatusCode);
                break;
        }

        return rtnVal;
    }

    /**
     * 获取服务器类型
     *
     * @return SERVER_TYPE 服务器类型
     */
    public static SERVER_TYPE getServerType() {
        // A WEB_URL config entry overrides the URL from GlobInfo.getWebServiceUrl; the fallback is
        // read only when that entry is empty.
        String WebServiceUrl = GlobInfo.getConfigValue("WEB_URL", "");

        if (WebServiceUrl.isEmpty()) {
            WebServiceUrl = GlobInfo.getWebServiceUrl(S2iClientManager.ThisApplication);
        }

        // Matching is by substring, so a URL that adds a path or port to a listed host still
        // matches. Development is checked first, then the three test hosts. Anything else,
        // including an unrecognized or empty URL, counts as live.
        if (WebServiceUrl.contains("http://dev.svc.sdkvendor.example")) {
            return SERVER_TYPE.DEV_SERVER;
        } else if (WebServiceUrl.contains("https://dec.sdkvendor.example") || WebServiceUrl.contains("http://dec.sdkvendor.example")
                || WebServiceUrl.contains("http://test.svc.sdkvendor.example")) {
            return SERVER_TYPE.TEST_SERVER;
        } else {
            return SERVER_TYPE.LIVE_SERVER;
        }
    }

    /**
     * 获取返回给用户的物流追踪的服务地址
     *
     * @return String 服务地址
     */
    public static String getTraceServer() {
        // The environment mapping matches getDocServer, with live as the default and only test and
        // development replacing it.
        String rtnVal = "http://erp-trace.sdkvendor.example";

        switch (getServerType()) {
            case TEST_SERVER:
                rtnVal = "http://test.erp-trace.sdkvendor.example";
                break;

            case DEV_SERVER:
                rtnVal = "http://dev.erp-trace.sdkvendor.example";
                break;
        }

        return rtnVal;
    }

    /**
     * 获取 datagrid 的服务地址
     *
     * @return String 服务地址
     */
    public static String getDatagridServer() {
        // Returns one fixed address in every environment; getServerType is not consulted.
        return "http://doc.sdkvendor.example";
    }

    /**
     * Values returned by getServerType. The switches in this class handle only TEST_SERVER and
     * DEV_SERVER explicitly and leave LIVE_SERVER to their preset default.
     */
    public enum SERVER_TYPE {
        LIVE_SERVER,
        TEST_SERVER,
        DEV_SERVER
    }
}
