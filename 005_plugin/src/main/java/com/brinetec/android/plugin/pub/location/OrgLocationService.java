/*
 * Runs a background location loop. onHandleIntent registers one listener with each whitelisted
 * provider the device reports. Then, until onDestroy sets stopped, each pass picks the provider
 * whose last known fix has the smallest accuracy radius. It converts that fix to GCJ-02 when it
 * lies inside the outOfChina box and broadcasts it to the app's own package, then sleeps
 * INTERVAL_MS. The listener ignores position callbacks, so broadcast values always come from
 * getLastKnownLocation. bestProvider and locationManager are shared between the loop and the
 * listener callbacks, which is why selectBestProvider is synchronized.
 */
package com.brinetec.android.plugin.pub.location;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.brinetec.android.plugin.util.ExceptionUtils;
import com.brinetec.android.plugin.util.Logger;
import com.brinetec.android.plugin.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 启动后向系统获取位置信息,然后每10秒发送一次广播信息,直到服务销毁
 */
public class OrgLocationService extends IntentService{
    /**
     * 广播返回信息，格式为经度（KEY_LONGITUDE）、纬度（KEY_LATITUDE）、精确度（KEY_ACCURACY）
     */
    public static final String ACTION_LOCATION		= "brinetec.org.location.action";

    /**
     * Extra keys of the ACTION_LOCATION broadcast. All three values, accuracy included, are stored
     * with putDouble, so receivers must read them with getDouble.
     */
    public static final String KEY_LONGITUDE		= "loc_Longitude";
    public static final String KEY_LATITUDE			= "loc_Latitude";
    public static final String KEY_ACCURACY			= "loc_accuracy";

    /**
     * 定位采样频率10秒
     */
    private static final int INTERVAL_MS = 10000;

    /**
     * Written only by selectBestProvider and read by the loop in onHandleIntent. It is null when
     * no whitelisted provider has a cached fix.
     */
    private String bestProvider;
    private LocationManager locationManager;
    /**
     * Whitelist of provider names. Any provider reported by getAllProviders but missing here is
     * neither registered nor considered as best.
     */
    private ArrayList<String> providers;

    /**
     * Volatile so the worker thread running onHandleIntent sees the true value written by
     * onDestroy on another thread.
     */
    public volatile boolean stopped;		//任务停止标识

    /**
     * 构造方法
     */
    public OrgLocationService(){
        // IntentService uses this name for its worker thread, the thread that runs onHandleIntent.
        super("GPS");

        providers = new ArrayList<String>();
        providers.add(LocationManager.GPS_PROVIDER);
        providers.add(LocationManager.NETWORK_PROVIDER);
        providers.add(LocationManager.PASSIVE_PROVIDER);

        stopped = false;
    }

    /**
     * Scans every whitelisted provider that has a last known fix and keeps the one with the
     * smallest accuracy radius. bestProvider is null when the manager is missing, the provider
     * list is null or empty, or no candidate has a fix.
     */
    private synchronized void selectBestProvider(){
        if(locationManager == null){
            this.bestProvider = null;
            return;
        }
        List<String> allProvider =  locationManager.getAllProviders();
        if(allProvider != null && allProvider.size()>0){
            String tempProvider = null;
            Location tempLocation = null;
            Location tempLoc = null;

            for(String provider : allProvider){
                if(provider==null || !this.providers.contains(provider)){
                    continue;
                }
                tempLoc = locationManager.getLastKnownLocation(provider);
                if(tempLoc == null){
                    continue;
                }
                // The first provider with a fix is taken unconditionally, and later ones must
                // match or beat its accuracy to replace it.
                if(tempLocation==null){
                    tempLocation = tempLoc;
                    tempProvider = provider;
                    continue;
                }
                // When two fixes compare, the later provider replaces the held one if its accuracy
                // value (radius) is less than or equal. So the order of getAllProviders() settles ties.
                if(Float.valueOf(tempLoc.getAccuracy()).compareTo(tempLocation.getAccuracy())<=0){
                    tempLocation = tempLoc;
                    tempProvider = provider;
                }
            }
            this.bestProvider = tempProvider;

        }else{
            this.bestProvider = null;
        }
    }

    /**
     * 定位监听
     */
    private LocationListener locationListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {
            // Enabling or disabling a provider changes which cached fixes are usable, so the best
            // provider is chosen again right away rather than waiting for the next loop pass.
            selectBestProvider();
        }

        @Override
        public void onProviderDisabled(String provider) {
            selectBestProvider();
        }

        // Left empty because the loop polls getLastKnownLocation itself instead of using pushed
        // fixes.
        @Override
        public void onLocationChanged(Location location) {
        }
    };

    @Override
    protected void onHandleIntent(Intent intent) {

        // Cleared first so that if getSystemService yields null, the method returns with no stale
        // manager from an earlier run.
        bestProvider = null;
        locationManager = null;

		/*
		 * 请求获取设备地理坐标
		 */
        this.locationManager = (LocationManager)this.getSystemService(LOCATION_SERVICE);
        if(locationManager == null){
            return;
        }
        //检查系统支持的定位方式，注册地理信息监听
        List<String> allProvider =  locationManager.getAllProviders();
        if(allProvider != null){
            for(String provider : allProvider){
                Logger.debug("support location provider:"+provider);
                if(provider==null || !this.providers.contains(provider)){
                    continue;
                }
                if(LocationManager.GPS_PROVIDER.equals(provider)){
                    // minTime is INTERVAL_MS and minDistance is 0, so updates are throttled by
                    // time only and distance moved does not gate them.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, INTERVAL_MS, 0, locationListener);
                    Logger.debug("add gpsLocationListener");

                }else if(LocationManager.NETWORK_PROVIDER.equals(provider)){
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, INTERVAL_MS, 0, locationListener);
                    Logger.debug("add networkLocationListener");

                }else if(LocationManager.PASSIVE_PROVIDER.equals(provider)){
                    locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, INTERVAL_MS, 0, locationListener);
                    Logger.debug("add passiveLocationListener");
                }
            }
        }
        //循环发送广播消息
        while(!stopped){

            selectBestProvider();
            Logger.debug("the best location provider:"+bestProvider);

            // The whitelist is checked again here, so only a whitelisted provider name reaches
            // getLastKnownLocation.
            if(!StringUtils.isEmpty(bestProvider) && providers.contains(bestProvider)){
                try {
                    Location loc = locationManager.getLastKnownLocation(bestProvider);
                    Logger.debug("location success,Longitude:"+loc.getLongitude()+" - Latitude:"+loc.getLatitude()+"- privider:"+bestProvider);

                    double Latitude		= loc.getLatitude(); // 纬度
                    double Longitude	= loc.getLongitude(); // 经度
                    float accuracy		= loc.getAccuracy(); // 精确度

                    // Fixes near 0°N 0°E are dropped without a broadcast. The loop still sleeps
                    // and tries again on the next pass.
                    if (!isZeroCoordinate(Latitude, Longitude)){
                        //将WGS84坐标系转为GCJ02火星坐标系
                        double[] coordinate = wgs84ToGcj02(Latitude, Longitude);

                        Intent sendIntent = new Intent(ACTION_LOCATION);
                        // Restricting the intent to this package limits delivery to receivers
                        // inside the same app.
                        sendIntent.setPackage(getPackageName());
                        Bundle b = new Bundle();

                        // coordinate is null when outOfChina is true, and this check decides
                        // whether the converted or the raw WGS-84 values go into the bundle. Index
                        // 0 is latitude and index 1 is longitude.
                        if (!StringUtils.isEmptyArray(coordinate)){
                            //发送GCJ02坐标

                            b.putDouble(KEY_LATITUDE, coordinate[0]);
                            b.putDouble(KEY_LONGITUDE, coordinate[1]);
                            b.putDouble(KEY_ACCURACY, accuracy);

                            Logger.debug("location success(GCJ02),Longitude:"+coordinate[1]+" - Latitude:"+coordinate[0]+"- accuracy:"+accuracy);


                        }else{
                            //发送WGS84数据
                            b.putDouble(KEY_LATITUDE,Latitude);
                            b.putDouble(KEY_LONGITUDE,Longitude);
                            b.putDouble(KEY_ACCURACY, accuracy);

                            Logger.debug("location success(WGS84),Longitude:"+Longitude+" - Latitude:"+Latitude+"- accuracy:"+accuracy);

                        }
                        sendIntent.putExtras(b);
                        sendBroadcast(sendIntent);
                    }

                } catch (Exception e) {
                    // Any exception inside the pass is logged and swallowed, so one bad fix does
                    // not end the loop.
                    Logger.error(ExceptionUtils.getStackTraceString(e));
                }
            }
            try {
                // Each pass takes INTERVAL_MS plus the time spent on the work, so broadcasts are
                // at least this far apart. After stopped is set, the loop still finishes its
                // current sleep before it ends.
                Thread.sleep(INTERVAL_MS);
            } catch (InterruptedException e) {
                // An interrupt only shortens this sleep. The loop continues until stopped is true.
                Logger.error(ExceptionUtils.getStackTraceString(e));
            }
        }
    }

    /**
     * Constants read by wgs84ToGcj02, where ee plays the part of the squared eccentricity beside
     * semiMajorAxis in the radius terms.
     */
    public static double pi = 3.14159265358979324;
    public static double semiMajorAxis = 6378245.0;
    public static double ee = 0.00669342162296594323;
    /**
     * 将WGS-84坐标系经纬度转换成GCJ-02火星坐标系经纬度
     * @param lat		纬度
     * @param lng		经度
     * @return GCJ-02坐标系经纬度数据
     */
    public static double[] wgs84ToGcj02(double lat, double lng)
    {
        // Outside the box no offset is applied, and the caller receives null instead of an array.
        if (outOfChina(lat, lng))		//超出中国范围，不进行偏移
        {
            return null;
        }

        // Both transforms take the point's offsets from a fixed reference longitude and latitude.
        // Their results are converted from distance to degrees below.
        double dLat = transformLat(lng - 105.0, lat - 35.0);
        double dLon = transformLng(lng - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * pi;
        double magic = Math.sin(radLat);
        magic = 1 - ee * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        // magic*sqrtMagic equals (1 - ee·sin²φ)^1.5, so the divisor is the meridian radius of
        // curvature times π/180. This turns the latitude offset into degrees. The longitude line
        // below does the same with the prime-vertical radius scaled by cos φ.
        dLat = (dLat * 180.0) / ((semiMajorAxis * (1 - ee)) / (magic * sqrtMagic) * pi);
        dLon = (dLon * 180.0) / (semiMajorAxis / sqrtMagic * Math.cos(radLat) * pi);
        double mgLat = lat + dLat;
        double mgLon = lng + dLon;
        return new double[] {mgLat,mgLon};
    }

    public static double transformLat(double x, double y)
    {
        // Polynomial plus sine terms in the offsets x and y. The result is a distance-scale offset
        // that wgs84ToGcj02 divides down into degrees of latitude.
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * pi) + 40.0 * Math.sin(y / 3.0 * pi)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * pi) + 320 * Math.sin(y * pi / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    public static double transformLng(double x, double y)
    {
        // Longitude counterpart of transformLat. Its sine terms depend on x alone.
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * pi) + 40.0 * Math.sin(x / 3.0 * pi)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * pi) + 300.0 * Math.sin(x / 30.0 * pi)) * 2.0 / 3.0;
        return ret;
    }

    /**
     * 判断是否超出中国区域
     * @param lat	纬度
     * @param lng	经度
     * @return		超出中国则返回true
     */
    public static boolean outOfChina(double lat, double lng)
    {
        // Rectangular bounds only: lat 39.9, lng 116.4 is inside and returns false, while lng
        // 140.0 is past 137.8347 and returns true.
        if ((lng < 72.004 || lng > 137.8347) || ((lat < 0.8293 || lat > 55.8271)))
        {
            return true;
        }

        return false;
    }

    /**
     * 判断是否为地球赤道——北纬0°和和东经0°，赤道和本初子午线的交接点
     * @param lat	纬度
     * @param lng	经度
     * @return		无效坐标返回true,否则返回false
     */
    public static boolean isZeroCoordinate(double lat,double lng){
        //因定位误差需要,设置范围
        if(Math.abs(lat)<0.01 && Math.abs(lng)<0.1){
            // The box is asymmetric: lat 0.005, lng 0.05 returns true, but lat 0.005, lng 0.2
            // returns false because |lng| must be under 0.1.
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Setting the flag makes the worker loop exit after its current sleep.
        stopped = true;
        if(locationManager != null &&  locationListener!=null){
            // Unregistering the listener stops the provider updates that onHandleIntent requested.
            locationManager.removeUpdates(locationListener);
        }
        if(locationManager != null &&  locationListener!=null){
            locationManager.removeUpdates(locationListener);
        }

        if(locationManager != null &&  locationListener!=null){
            locationManager.removeUpdates(locationListener);
        }

    }
}
