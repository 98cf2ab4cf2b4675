/*
 * Bridges a Flutter method channel named "xbr_gaode_search" to AMap search services. onMethodCall
 * reads each call's arguments, fills in defaults, turns JSON coordinate strings into LatLonPoint
 * values and hands the work to one of two lazily built clients. The clients answer through
 * SearchBack or SearchListBack callbacks, and toResult wraps each answer in a code/data map that
 * goes back to Dart as a JSON string. The Activity stored by the attach callbacks is the context
 * for the privacy calls and for building both clients.
 */
package com.evdanix.xbr_gaode_search;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.ServiceSettings;
import com.google.gson.reflect.TypeToken;
import com.evdanix.xbr_gaode_search.search.AmapSearchClient;
import com.evdanix.xbr_gaode_search.search.GeocodingClient;
import com.evdanix.xbr_gaode_search.search.SearchBack;
import com.evdanix.xbr_gaode_search.search.SearchListBack;
import com.evdanix.xbr_gaode_search.search.core.TruckInfo;
import com.evdanix.xbr_gaode_search.search.utils.GsonUtil;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 高德地图
 */
public class XbrGaodeSearchPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    /**
     * Created in onAttachedToEngine; its handler is cleared again in onDetachedFromEngine.
     */
    private MethodChannel channel;

    /**
     * Set by onAttachedToActivity, which the config-change reattach also calls; the privacy
     * settings and both clients take their context from it.
     */
    private Activity activity;

    AmapSearchClient amapSearchClient;

    /**
     * 获取搜索客户端
     *
     * @return AmapSearchClient
     */
    public AmapSearchClient getAmapSearchClient() {
        // Built on first use with whatever Activity is stored at that moment, then reused for
        // every later search; replacing the activity afterwards does not reach an existing client.
        if (amapSearchClient == null) {
            amapSearchClient = new AmapSearchClient(activity);
        }
        return amapSearchClient;
    }

    GeocodingClient geocodingClient;

    /**
     * 获取地理位置解析客户端
     */
    public GeocodingClient getGeocodingClient() {
        // Same lazy pattern as getAmapSearchClient, with the same Activity captured once.
        if (geocodingClient == null) {
            geocodingClient = new GeocodingClient(activity);
        }
        return geocodingClient;
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "xbr_gaode_search");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {


        // The privacy and key calls reply with the plain string "SUCCESS". Search calls reply with
        // a JSON string of {"code", "data"} built by toResult, and unknown names get
        // notImplemented.
        switch (call.method) {

            case "updatePrivacyShow":
                //隐私合规
                Boolean hasShow = call.argument("hasShow");
                Boolean hasContains = call.argument("hasContains");

                // Missing flags default to false so the SDK receives a real boolean; unboxing a
                // null Boolean would throw NullPointerException.
                if (hasShow == null) {
                    hasShow = false;
                }
                if (hasContains == null) {
                    hasContains = false;
                }
                ServiceSettings.updatePrivacyShow(activity, hasShow, hasContains);

                result.success("SUCCESS");
                break;
            case "updatePrivacyAgree":
                //隐私合规
                Boolean hasAgree = call.argument("hasAgree");
                if (hasAgree == null) {
                    hasAgree = false;
                }
                ServiceSettings.updatePrivacyAgree(activity, hasAgree);

                result.success("SUCCESS");
                break;
            case "initKey": {

                String apiKey = call.argument("apiKey");
                // The key is stored on the shared ServiceSettings instance rather than on either
                // client, and it is passed on even when the argument is absent.
                ServiceSettings.getInstance().setApiKey(apiKey);
                result.success("SUCCESS");
                break;
            }
            case "inputTips": {
                //输入提示
                String newText = call.argument("newText");
                String city = call.argument("city");
                Boolean cityLimit = call.argument("cityLimit");
                // When Dart leaves cityLimit out, tips are limited to the given city by default.
                if (cityLimit == null) {
                    cityLimit = true;
                }
                getAmapSearchClient().inputTips(newText, city, cityLimit, new SearchListBack() {
                    @Override
                    public void back(int code, List<Map<String, Object>> datas) {

                        // The list becomes the data field. For example, code c with two tips
                        // serialises as {"code":c,"data":[{...},{...}]}.
                        result.success(GsonUtil.toJson(toResult(code, datas)));

                    }
                });
                break;
            }
            case "getPOIById": {
                String id = call.argument("id");

                getAmapSearchClient().getPOIById(id, new SearchBack() {
                    @Override
                    public void back(int code, Map<String, Object> data) {

                        result.success(GsonUtil.toJson(toResult(code, data)));

                    }
                });
                break;

            }
            case "keywordsSearch": {
                //关键字搜索
                String keyWord = call.argument("keyWord");
                String cityCode = call.argument("cityCode");
                Integer page = call.argument("page");
                Integer limit = call.argument("limit");
                // Omitted paging falls back to page 0 with 10 results per page.
                if (page == null) {
                    page = 0;
                }
                if (limit == null) {
                    //每页最大数量
                    limit = 10;
                }

                getAmapSearchClient().keywordsSearch(keyWord, cityCode, page, limit, new SearchBack() {
                    @Override
                    public void back(int code, Map<String, Object> data) {

                        result.success(GsonUtil.toJson(toResult(code, data)));
                    }
                });
                break;
            }
            case "routeSearch": {

                String wayPointsJson = call.argument("wayPointsJson");
                Integer drivingMode = call.argument("drivingMode");
                Boolean simpyJson = call.argument("simpyJson");

                List<LatLonPoint> wayPoints = new ArrayList<>();
                if (wayPointsJson != null) {

                    // Expects a JSON array of two-number arrays, e.g.
                    // "[[39.9,116.4],[31.2,121.5]]" gives two points. Elements that do not have
                    // exactly two entries are dropped by toPoints.
                    List<Double[]> sp = GsonUtil.fromJson(wayPointsJson, new TypeToken<List<Double[]>>() {
                    });
                    // toPoints never returns null, so wayPoints stays non-null here even if Gson
                    // yields no list.
                    wayPoints = toPoints(sp);
                }
                // simpyJson defaults to true when omitted; the client receives it as given
                // otherwise.
                if (simpyJson == null) {
                    simpyJson = true;
                }
                // Short-circuits without calling the client. For example, "[[39.9,116.4]]" gives
                // one point, so the reply is the invalid-parameter code with null data.
                if (wayPoints.size() < 2) {
                    result.success(GsonUtil.toJson(toResult(AMapException.CODE_AMAP_CLIENT_INVALID_PARAMETER, null)));
                    break;
                }
                getAmapSearchClient().routeSearch(wayPoints, drivingMode, simpyJson, new SearchBack() {
                    @Override
                    public void back(int code, Map<String, Object> map) {
                        result.success(GsonUtil.toJson(toResult(code, map)));
                    }
                });
                break;
            }
            case "truckRouteSearch": {
                String wayPointsJson = call.argument("wayPointsJson");
                String truckInfoJson = call.argument("truckInfoJson");
                Integer drivingMode = call.argument("drivingMode");
                Boolean simpyJson = call.argument("simpyJson");

                List<LatLonPoint> wayPoints = new ArrayList<>();
                if (wayPointsJson != null) {

                    List<Double[]> sp = GsonUtil.fromJson(wayPointsJson, new TypeToken<List<Double[]>>() {
                    });
                    wayPoints = toPoints(sp);
                }
                // Stays null when truckInfoJson is absent, and the client is then called with a
                // null truck description.
                TruckInfo truckInfo = null;
                if (truckInfoJson != null) {
                    truckInfo = GsonUtil.fromJson(truckInfoJson, new TypeToken<TruckInfo>() {
                    });
                }
                if (simpyJson == null) {
                    simpyJson = true;
                }
                if (wayPoints != null) {
                    // Uses the same two-point minimum and invalid-parameter reply as routeSearch.
                    if (wayPoints.size() < 2) {
                        result.success(GsonUtil.toJson(toResult(AMapException.CODE_AMAP_CLIENT_INVALID_PARAMETER, null)));
                        break;
                    }
                    getAmapSearchClient().truckRouteSearch(wayPoints, drivingMode, truckInfo,
                            simpyJson, new SearchBack() {
                                @Override
                                public void back(int code, Map<String, Object> map) {
                                    result.success(GsonUtil.toJson(toResult(code, map)));
                                }
                            });
                }

                break;
            }
            case "geocoding": {

                String address = call.argument("address");
                String cityOrAdcode = call.argument("cityOrAdcode");

                // The address and city or adcode go to the client unchecked, so missing values are
                // passed on as null.
                getGeocodingClient().geocoding(address, cityOrAdcode, new SearchBack() {
                    @Override
                    public void back(int code, Map<String, Object> data) {
                        result.success(GsonUtil.toJson(toResult(code, data)));
                    }
                });
                break;
            }
            case "reGeocoding": {

                String pointJson = call.argument("pointJson");
                Integer scope = call.argument("scope");
                // The scope defaults to 300 when Dart does not send one.
                if (scope == null) {
                    scope = 300;
                }
                LatLonPoint point = null;
                if (pointJson != null) {
                    Double[] sp = GsonUtil.fromJson(pointJson, new TypeToken<Double[]>() {
                    });
                    // Only a two-element array becomes a point. For example, "[39.9,116.4]" gives
                    // LatLonPoint(39.9, 116.4), while "[39.9]" leaves point null.
                    if (sp.length == 2) {
                        point = new LatLonPoint(toDouble(sp[0]), toDouble(sp[1]));
                    }
                }
                if (point != null) {
                    getGeocodingClient().reGeocoding(point, scope, new SearchBack() {
                        @Override
                        public void back(int code, Map<String, Object> data) {
                            result.success(GsonUtil.toJson(toResult(code, data)));
                        }
                    });
                } else {
                    // Answered at once with the invalid-parameter code when pointJson was missing
                    // or did not hold exactly two numbers.
                    result.success(GsonUtil.toJson(toResult(AMapException.CODE_AMAP_CLIENT_INVALID_PARAMETER, null)));
                }
                break;
            }
            default:
                // An unmatched name makes invokeMethod on the Dart side throw
                // MissingPluginException.
                result.notImplemented();
        }
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        // With the handler removed, later calls on this channel no longer reach this instance.
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {

        // Refreshes the stored Activity after a configuration change; clients that were already
        // built keep the Activity they were created with.
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {

    }

    // 每个点为 [纬度, 经度]，长度不为 2 的点被跳过
    private List<LatLonPoint> toPoints(List<Double[]> sp) {

        // For example, [[39.9,116.4],[1.0],[31.2,121.5]] yields two points. A null list yields an
        // empty list, which callers reject as having fewer than two points.
        List<LatLonPoint> points = new ArrayList<>();
        if (sp != null) {
            for (int i = 0; i < sp.size(); i++) {
                Double[] temp = sp.get(i);
                if (temp.length == 2) {
                    points.add(new LatLonPoint(toDouble(temp[0]), toDouble(temp[1])));
                }
            }
        }
        return points;
    }

    private double toDouble(Object obj) {
        try {
            // Goes through the string form so any boxed number parses. For example, 39.9 becomes
            // "39.9" and then 39.9, while null becomes "null", fails to parse and returns 0.
            return Double.parseDouble(String.valueOf(obj));
        } catch (Exception e) {
            return 0;
        }
    }

    private Map<String, Object> toResult(int code, Object data) {
        // Both keys are always present, and data may be null, as in the invalid-parameter replies.
        Map<String, Object> result = new HashMap<>();
        result.put("code", code);
        result.put("data", data);
        return result;
    }
}
