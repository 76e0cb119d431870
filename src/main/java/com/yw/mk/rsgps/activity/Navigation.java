/*
 * Searches for nearby places of a chosen category around the phone's position. onCreate picks a
 * location source from the map type in AppData. Type 1 uses the platform LocationManager and opens
 * Google Maps search pages. Any other value uses the Baidu LocationClient with bd09ll coordinates.
 * onResume starts location updates and onPause stops them, and each listener keeps the first fix
 * it receives and then stops its own updates. Every category button calls navi with a localized
 * search word, and navi builds a search URL from the latest stored fix and opens it either in an
 * installed map app or in NavigationView.
 */
package com.yw.mk.rsgps.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.inner.GeoPoint;
import com.fw.gps.util.AppData;
import com.yw.mk.rsgps.R;

import java.util.List;

public class Navigation extends BaseActivity {

    LocationClient mLocClient;
    /**
     * Receives Baidu fixes. It is registered only when the map type is not 1.
     */
    public MyLocationListenner myListener = new MyLocationListenner();
    /**
     * Null unless the map type is 1. onPause and onResume use this null check, together with the
     * one on mLocClient, to tell the two modes apart.
     */
    private LocationManager locationManager;
    private String locationProvider;
    private Location location_android;
    /**
     * Latest Baidu fix, stored as integer micro-degrees. It is null until the first fix, and navi
     * refuses to search while it is null.
     */
    private GeoPoint location_baidu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.navigation);
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (AppData.GetInstance(this).getMapType() != 1) {
            mLocClient = new LocationClient(getApplicationContext());
            mLocClient.registerLocationListener(myListener); // 注册监听函数
            LocationClientOption option = new LocationClientOption();
            option.setOpenGps(true);// 打开gps
            option.setCoorType("bd09ll");
            // Asks for a fix every 10000 ms, but the listener stops the client after the first
            // one.
            option.setScanSpan(10000);
            mLocClient.setLocOption(option);
        } else {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = locationManager.getProviders(true);
            // The network provider wins over GPS when both are enabled. If neither is enabled,
            // locationProvider stays null and no updates are ever requested.
            if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                locationProvider = LocationManager.NETWORK_PROVIDER;
            } else if (providers.contains(LocationManager.GPS_PROVIDER)) {
                locationProvider = LocationManager.GPS_PROVIDER;
            }
            if (locationProvider != null) {
                // Seeds location_android with a cached fix so navi can add coordinates before a
                // fresh fix arrives. The result may still be null.
                location_android = locationManager.getLastKnownLocation(locationProvider);
            }
        }
        // Each category button passes its localized category word as the search query.
        findViewById(R.id.button_hospital).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navi(getResources().getString(R.string.Hospital));
            }
        });
        findViewById(R.id.button_parkinglot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navi(getResources().getString(R.string.Parkinglot));
            }
        });
        findViewById(R.id.button_stations).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navi(getResources().getString(R.string.Stations));
            }
        });
        findViewById(R.id.button_bank).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navi(getResources().getString(R.string.Bank));
            }
        });
        findViewById(R.id.button_food).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navi(getResources().getString(R.string.Food));
            }
        });
        findViewById(R.id.button_hotel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navi(getResources().getString(R.string.Hotel));
            }
        });
        findViewById(R.id.button_supermarket).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navi(getResources().getString(R.string.Supermarket));
            }
        });
        findViewById(R.id.button_resort).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navi(getResources().getString(R.string.Resort));
            }
        });
        findViewById(R.id.button_bus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navi(getResources().getString(R.string.Bus));
            }
        });
    }

    @Override
    protected void onPause() {
        if (mLocClient != null) {
            // Stopping both sources here pairs with onResume starting them, so no updates run
            // while the screen is hidden.
            mLocClient.stop();
        }
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (mLocClient != null) {
            mLocClient.start();
        }
        if (locationManager != null && locationProvider != null) {
            // Requests updates at most every 3000 ms or 1 m. Because the listener removes itself
            // after the first fix, each resume yields at most one new fix.
            locationManager.requestLocationUpdates(locationProvider, 3000, 1, locationListener);
        }
        super.onResume();
    }

    /**
     * Builds and opens a place search for the given word around the last fix. Any exception, such
     * as a malformed intent URI, is caught and only printed, so a failed search leaves the screen
     * unchanged.
     */
    private void navi(String search) {
        try {
            if (AppData.GetInstance(this).getMapType() != 1) {
                if (location_baidu == null) {
                    Toast.makeText(this, "等待定位,请稍候再试", 3000).show();
                } else {
                    String path;
                    Intent intent;
                    if (isInstalled("com.baidu.BaiduMap")) {
                        // Coordinates are rebuilt from micro-degrees: 39915000 / 1e6 gives 39.915.
                        // The search covers a 1500 m radius in bd09ll coordinates.
                        path = "intent://map/place/search?query=" + search + "&location=" + (double) location_baidu.getLatitudeE6() / 1e6 + "," + (double) location_baidu.getLongitudeE6() / 1e6
                                + "&coord_type=bd09ll&radius=1500&referer=Fw|GPS#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end";
                        // Parses the intent: URI into an Intent aimed at the installed map app's
                        // package.
                        intent = Intent.getIntent(path);
                    } else {
                        path = "http://api.map.baidu.com/place/search?query=" + search + "&location=" + (double) location_baidu.getLatitudeE6() / 1e6 + "," + (double) location_baidu.getLongitudeE6() / 1e6
                                + "&coord_type=bd09ll&radius=1500&output=html";
                        // Without the map app, the web search page is shown inside NavigationView
                        // through the url extra.
                        intent = new Intent();
                        intent.putExtra("url", path);
                        intent.putExtra("search", search);
                        intent.setClass(this, NavigationView.class);
                    }
                    startActivity(intent);
                }
            } else {
                String path;
                if (location_android == null) {
                    // With no fix at all, the search runs without a map centre.
                    path = "https://www.google.com/maps/search/" + search + "/";
                } else {
                    // Centres the map on the fix at zoom 13.5.
                    path = "https://www.google.com/maps/search/" + search + "/@" + location_android.getLatitude() + "," + location_android.getLongitude() + ",13.5z";
                }
                Intent intent = new Intent();
                intent.putExtra("url", path);
                intent.putExtra("search", search);
                intent.setClass(this, NavigationView.class);
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One-shot listener: it keeps the first fix and then unregisters itself.
     */
    LocationListener locationListener = new LocationListener() {
        // Provider的状态在可用、暂时不可用和无服务三个状态直接切换时触发此函数
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        // Provider被enable时触发此函数，比如GPS被打开
        @Override
        public void onProviderEnabled(String provider) {
        }

        // Provider被disable时触发此函数，比如GPS被关闭
        @Override
        public void onProviderDisabled(String provider) {
        }

        // 当坐标改变时触发此函数，如果Provider传进相同的坐标，它就不会被触发
        @Override
        public void onLocationChanged(Location location) {
            location_android = location;
            Toast.makeText(Navigation.this, "定位完成", 3000).show();
            if (locationManager != null) {
                // Removing updates here makes the fix one-shot until the next onResume.
                locationManager.removeUpdates(locationListener);
            }
        }
    };

    // Treats an app as installed when the package manager knows it (the manifest's queries make it
    // visible); other apps' data directories are hidden from this one
    private boolean isInstalled(String packageName) {
        try {
            getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 定位SDK监听函数
     */
    public class MyLocationListenner implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // A null callback keeps the previous fix.
            if (location == null)
                return;
            // Latitude and longitude are truncated to integer micro-degrees; for example,
            // 39.9150007 becomes 39915000.
            location_baidu = new GeoPoint((int) (location.getLatitude() * 1e6), (int) (location.getLongitude() * 1e6));
            Toast.makeText(Navigation.this, "定位完成", 3000).show();
            if (mLocClient != null) {
                // Stops after the first fix. onResume starts the client again.
                mLocClient.stop();
            }
        }

        /**
         * Empty: POI callbacks are ignored.
         */
        public void onReceivePoi(BDLocation poiLocation) {
        }
    }
}
