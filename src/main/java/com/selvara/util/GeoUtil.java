/*
 * Computes great-circle distances with the haversine formula and checks whether the device's
 * current location lies inside any active inspection area from the client-init response.
 * isInInspectionRange reads both the areas and the location from shared S2iClientManager state.
 */
package com.selvara.util;

import com.selvara.location.model.S2iLocation;
import com.selvara.main.S2iClientManager;
import com.selvara.okhttp.nanogrid.model.ClientinitResponseModel;
import com.selvara.okhttp.nanogrid.model.SoftwareInspectionLocation;

import java.util.List;

/**
 * 根据两点的经纬度计算两点之间的距离
 */
public class GeoUtil {

    /**
     * 计算两点的大圆的距离, 输入经纬度是十进制角度, 输出的是对应地长度，单位是米
     */
    public static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        //地球的平均半径，km
        long R = 6371;
        // 转成弧度
        double radLat1 = toRadians(lat1);
        // Only the latitudes are converted alone; the formula needs their cosines, while the
        // longitudes enter only as a difference.
        double radLat2 = toRadians(lat2);
        // 经度，纬度各差多少
        double radLatDiff = toRadians(lat2 - lat1);
        double radLon1 = toRadians(lon2 - lon1);
        // Haversine term: e.g. two points one degree of latitude apart on the same meridian give h
        // ≈ 7.6e-5, c ≈ 0.017453 rad, so 6371 × 0.017453 ≈ 111.19 km, returned as about 111195 m.
        double h = Math.sin(radLatDiff / 2) * Math.sin(radLatDiff / 2)
                    + Math.sin(radLon1 / 2) * Math.sin(radLon1 / 2) * Math.cos(radLat1) * Math.cos(radLat2);
        // atan2 of sqrt(h) and sqrt(1 − h) yields the central angle and stays stable when h is
        // near 0 or 1.
        double c = 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
        double distance = R * c;
        return distance * 1000;
    }

    /**
     * 判断是否在盘点区域内
     */
    public static boolean isInInspectionRange() {
        // 获取clientInit请求返回的所有盘点区域
        ClientinitResponseModel clientInit = S2iClientManager.mClientInit;
        if (clientInit == null || clientInit.getSoftware() == null)
            return false;

        List<SoftwareInspectionLocation> InspectionTMs = clientInit.getSoftware().getSoftwareInspectionLocations();
        if (InspectionTMs == null) {
            return false;
        }

        // 获取当前位置信息
        S2iLocation s2iLocation;
        // Only areas with state 1 count; the first one whose centre lies within its range returns
        // true, with the boundary inclusive, and the range is compared directly with the distance
        // in meters.
        for (SoftwareInspectionLocation inspection : InspectionTMs) {
            if(inspection.getState() == 1){
                // 判断当前已激活的盘点区域是否在一定范围内
                double inspectionRange = inspection.getInspectionRange();
                s2iLocation = S2iClientManager.getInstance().getS2iLocation();
                // A missing location ends the check with false, even if later active areas remain
                // unchecked.
                if (s2iLocation == null)
                    return false;

                if (GeoUtil.distanceMeters(s2iLocation.getLatitude(), s2iLocation.getLongitude(), inspection.getLatitude(), inspection.getLongitude()) <= inspectionRange) {
                    return true;
                }
            }
        }
        return false;
    }

    private static double toRadians(double degress) {
        return degress * Math.PI / 180;
    }
}
