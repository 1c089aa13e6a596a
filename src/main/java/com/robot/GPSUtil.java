/*
 * Computes the great-circle distance in metres between two "longitude,latitude" strings, using the
 * haversine formula on a sphere of radius 6378137 m, and checks it against a threshold.
 * isDistanceNear builds on getDistance, which calls radian and isOpenGPS.
 */
package com.robot;

import com.taurus.core.util.StringUtil;

public class GPSUtil {  
    private static final double EARTH_RADIUS = 6378137.0;  
    
    private static double radian(double lngLat) {  
        return lngLat * Math.PI / 180.0;  
    }  
    
    /**  
     * 计算两个地址的距离   gps -- "经度,纬度"   "109.23237,24.23132"
     * @return 返回单位 m  
     */  
    public static double getDistance(String gps1, String gps2) {  
    	double distance = 0;
    	// If either string is empty or has no comma, the distance stays 0, so isDistanceNear
    	// returns true for any non-negative measure.
    	if(isOpenGPS(gps1)&&isOpenGPS(gps2)){
    		String[] gps1Arr = gps1.split(",");
            String[] gps2Arr = gps2.split(",");
            // Index 1 is latitude and index 0 longitude, matching the "lng,lat" format.
            Double lat1 = Double.parseDouble(gps1Arr[1]);
            Double lng1 = Double.parseDouble(gps1Arr[0]);
            Double lat2 = Double.parseDouble(gps2Arr[1]);
            Double lng2 = Double.parseDouble(gps2Arr[0]);

            double radLat1 = radian(lat1);
            double radLat2 = radian(lat2);
            double s = radLat1 - radLat2;
    		double t = radian(lng1) - radian(lng2);
    		distance = 2D * Math.asin(Math.sqrt(Math.pow(Math.sin(s / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2)
    				* Math.pow(Math.sin(t / 2), 2)));
    		distance = distance * EARTH_RADIUS;
    		// Rounds to four decimal places, e.g. 1234.56789 becomes 1234.5679.
    		distance = Math.round(distance * 10000) / 10000.0;
    	}
        return distance;  
    }  
    
   /**
    * 判断是否在当前距离内----true 
    * @param measure  距离，单位 m
    */
   public static boolean isDistanceNear(String gps1, String gps2, int measure){
	   return getDistance(gps1, gps2)<=measure;
   }
   
   public static boolean isOpenGPS(String gps){
	   return StringUtil.isNotEmpty(gps)&&gps.contains(",");
   }
   
   /**
    * Prints whether two sample points lie within 50 m of each other.
    */
   public static void main(String[] args) {
	   System.out.println(isDistanceNear("109.19300079346,27.710248947144", "100.23030090332,25.59494972229", 50));
   }
}
