/*
 * Wraps the AMap search SDK's asynchronous input tips, POI lookup, keyword search and driving and
 * truck route calls, and turns each SDK result into plain maps and lists with string keys for a
 * SearchBack or SearchListBack. Each public method builds a query and runs the SDK setup inside
 * start, which turns an AMapException thrown during setup into a callback with that error code and
 * null data. Results arrive later on the SDK listener, which always passes the SDK's result code
 * on, with null data when the SDK gives a null result. GeocodingClient reuses the static helpers
 * map, list, point and poi.
 */
package com.evdanix.xbr_gaode_search.search;

import android.content.Context;

import com.amap.api.services.core.*;
import com.amap.api.services.help.*;
import com.amap.api.services.poisearch.*;
import com.amap.api.services.route.*;
import com.evdanix.xbr_gaode_search.search.core.TruckInfo;

import java.util.*;
import java.util.function.Function;

public class AmapSearchClient {

    /**
     * Given to every SDK search object this client creates.
     */
    private final Context context;

    public AmapSearchClient(Context context) {
        this.context = context;
    }

    /**
     * The callback gets one map per tip, or null when setup throws or the SDK gives null tips. A
     * tip without a point has no latitude or longitude keys. cityLimit keeps tips inside city.
     */
    public void inputTips(String newText, String city, boolean cityLimit, SearchListBack back) {
        InputtipsQuery query = new InputtipsQuery(newText, city);
        query.setCityLimit(cityLimit);
        // The failure path has no list to give, so this adapts the list callback to a SearchBack
        // that drops its data.
        start((code, data) -> back.back(code, null), () -> {
            Inputtips inputtips = new Inputtips(context, (tips, code) -> back.back(code, list(tips, tip -> point(
                    tip.getPoint(), "id", tip.getPoiID(), "name", tip.getName(), "address", tip.getAddress(),
                    "district", tip.getDistrict()))));
            inputtips.setQuery(query);
            inputtips.requestInputtipsAsyn();
        });
    }

    public void getPOIById(String id, SearchBack back) {
        // The query is null because an id lookup needs none, and the reply comes through
        // onPoiItemSearched as a single poi map.
        start(back, () -> poiSearch(null, back).searchPOIIdAsyn(id));
    }

    public void keywordsSearch(String keyWord, String cityCode, int page, int limit, SearchBack back) {
        // The empty string is the POI type, so only the keyword and city narrow the search.
        PoiSearch.Query query = new PoiSearch.Query(keyWord, "", cityCode);
        query.setPageNum(page);
        query.setPageSize(limit);
        start(back, () -> poiSearch(query, back).searchPOIAsyn());
    }

    /**
     * One listener serves both kinds of request: keyword pages reply with a map of "pois" and
     * "pageCount", id lookups with one poi map. A new PoiSearch per call keeps each reply tied to
     * its own callback.
     */
    private PoiSearch poiSearch(PoiSearch.Query query, SearchBack back) throws AMapException {
        PoiSearch search = new PoiSearch(context, query);
        search.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
            @Override
            public void onPoiSearched(PoiResult result, int code) {
                back.back(code, result == null ? null
                        : map("pois", list(result.getPois(), AmapSearchClient::poi), "pageCount", result.getPageCount()));
            }

            @Override
            public void onPoiItemSearched(PoiItem item, int code) {
                back.back(code, item == null ? null : poi(item));
            }
        });
        return search;
    }

    /**
     * wayPoints needs at least two points: the first is the origin, the last the destination and
     * the rest are passed through. For [A, B, C] the route goes A to C via [B]; for [A, C] the via
     * list is empty. With fewer than two points get or subList throws, and start does not catch
     * that. simpyJson true leaves "steps" null and keeps only the flattened "points".
     */
    public void routeSearch(List<LatLonPoint> wayPoints, Integer drivingMode, boolean simpyJson, SearchBack back) {
        start(back, () -> {
            RouteSearch search = new RouteSearch(context);
            search.setRouteSearchListener(new RouteSearch.OnRouteSearchListener() {
                @Override
                public void onDriveRouteSearched(DriveRouteResult result, int code) {
                    back.back(code, result == null ? null : map("paths", list(result.getPaths(), path -> map(
                            "distance", path.getDistance(), "duration", path.getDuration(),
                            "points", points(path.getSteps(), DriveStep::getPolyline),
                            "steps", simpyJson ? null : list(path.getSteps(), step -> map("instruction", step.getInstruction(),
                                    "road", step.getRoad(), "distance", step.getDistance(), "duration", step.getDuration()))))));
                }

                // This search object only starts a drive route, so the other route callbacks are
                // left empty.
                @Override
                public void onBusRouteSearched(BusRouteResult result, int code) {
                }

                @Override
                public void onWalkRouteSearched(WalkRouteResult result, int code) {
                }

                @Override
                public void onRideRouteSearched(RideRouteResult result, int code) {
                }
            });
            // A null drivingMode falls back to DRIVING_SINGLE_DEFAULT; the trailing null and ""
            // mean no avoided areas and no avoided road.
            search.calculateDriveRouteAsyn(new RouteSearch.DriveRouteQuery(fromAndTo(wayPoints), drivingMode == null
                    ? RouteSearch.DRIVING_SINGLE_DEFAULT : drivingMode, wayPoints.subList(1, wayPoints.size() - 1), null, ""));
        });
    }

    public void truckRouteSearch(List<LatLonPoint> wayPoints, Integer drivingMode, TruckInfo truckInfo,
                                 boolean simpyJson, SearchBack back) {
        start(back, () -> {
            RouteSearch search = new RouteSearch(context);
            // The listener is set before the request starts so no reply is missed; the reply has
            // the same shape as a drive route.
            search.setOnTruckRouteSearchListener((result, code) -> back.back(code, result == null ? null
                    : map("paths", list(result.getPaths(), path -> map("distance", path.getDistance(),
                            "duration", path.getDuration(), "points", points(path.getSteps(), TruckStep::getPolyline),
                            "steps", simpyJson ? null : list(path.getSteps(), step -> map("instruction", step.getInstruction(),
                                    "road", step.getRoad(), "distance", step.getDistance(), "duration", step.getDuration())))))));
            // A null truckInfo means light size with zero height, width, load, weight and axis.
            TruckInfo truck = truckInfo == null ? new TruckInfo() : truckInfo;
            // A null drivingMode falls back to TRUCK_AVOID_CONGESTION. The size goes to the
            // constructor; the other truck values are set below.
            RouteSearch.TruckRouteQuery query = new RouteSearch.TruckRouteQuery(fromAndTo(wayPoints), drivingMode == null
                    ? RouteSearch.TRUCK_AVOID_CONGESTION : drivingMode, wayPoints.subList(1, wayPoints.size() - 1), truck.size);
            query.setTruckHeight(truck.height);
            query.setTruckWidth(truck.width);
            query.setTruckLoad(truck.load);
            query.setTruckWeight(truck.weight);
            query.setTruckAxis(truck.axis);
            search.calculateTruckRouteAsyn(query);
        });
    }

    /**
     * The setup step, which may throw the SDK's checked exception from a constructor or request
     * call.
     */
    interface Search {
        void start() throws AMapException;
    }

    // SDK 的异常（如未同意隐私合规）以错误码回调
    static void start(SearchBack back, Search search) {
        // Only AMapException is caught; unchecked exceptions, such as a bad waypoint index, still
        // reach the caller and no callback runs.
        try {
            search.start();
        } catch (AMapException e) {
            back.back(e.getErrorCode(), null);
        }
    }

    private static RouteSearch.FromAndTo fromAndTo(List<LatLonPoint> wayPoints) {
        return new RouteSearch.FromAndTo(wayPoints.get(0), wayPoints.get(wayPoints.size() - 1));
    }

    /**
     * Joins every step's polyline in step order into one list of {latitude, longitude} maps.
     */
    private static <S> List<Map<String, Object>> points(List<S> steps, Function<S, List<LatLonPoint>> polyline) {
        List<LatLonPoint> points = new ArrayList<>();
        for (S step : steps) {
            points.addAll(polyline.apply(step));
        }
        return list(points, AmapSearchClient::point);
    }

    /**
     * The snippet becomes "address" and the area name becomes "district".
     */
    static Map<String, Object> poi(PoiItem item) {
        return point(item.getLatLonPoint(), "id", item.getPoiId(), "name", item.getTitle(), "address", item.getSnippet(),
                "province", item.getProvinceName(), "city", item.getCityName(), "district", item.getAdName());
    }

    /**
     * The given pairs go in first. Coordinates are added only for a non-null point and replace any
     * same-named keys.
     */
    static Map<String, Object> point(LatLonPoint point, Object... keysAndValues) {
        Map<String, Object> data = map(keysAndValues);
        if (point != null) {
            data.put("latitude", point.getLatitude());
            data.put("longitude", point.getLongitude());
        }
        return data;
    }

    /**
     * Reads pairs as key then value. A key that is not a String throws ClassCastException, and an
     * odd count throws on the last index. Null values are kept, so map("a", 1, "b", null) gives
     * {a=1, b=null}, in HashMap order.
     */
    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return data;
    }

    /**
     * A null list gives null rather than an empty list, so callers can tell a missing result from
     * an empty one.
     */
    static <T> List<Map<String, Object>> list(List<T> items, Function<T, Map<String, Object>> convert) {
        if (items == null) {
            return null;
        }
        List<Map<String, Object>> datas = new ArrayList<>();
        for (T item : items) {
            datas.add(convert.apply(item));
        }
        return datas;
    }
}
