/*
 * Turns addresses into coordinates and coordinates into addresses through AMap's GeocodeSearch. It
 * reuses AmapSearchClient's start and map helpers, so results and setup errors reach a SearchBack
 * in the same form. Each call makes its own GeocodeSearch whose listener answers only that call.
 */
package com.evdanix.xbr_gaode_search.search;

import static com.evdanix.xbr_gaode_search.search.AmapSearchClient.*;

import android.content.Context;

import com.amap.api.services.core.*;
import com.amap.api.services.geocoder.*;

public class GeocodingClient {

    private final Context context;

    public GeocodingClient(Context context) {
        this.context = context;
    }

    /**
     * The reply map holds "addresses", one map per match with coordinates when present.
     */
    public void geocoding(String address, String cityOrAdcode, SearchBack back) {
        start(back, () -> search(back).getFromLocationNameAsyn(new GeocodeQuery(address, cityOrAdcode)));
    }

    public void reGeocoding(LatLonPoint point, int scope, SearchBack back) {
        // scope is the search radius around point, and GeocodeSearch.AMAP says the point uses
        // AMap's coordinate system. Building the query throws nothing checked, so it happens
        // outside start.
        RegeocodeQuery query = new RegeocodeQuery(point, scope, GeocodeSearch.AMAP);
        // 附近的 POI 只在 extensions=all 时返回
        query.setExtensions(GeocodeSearch.EXTENSIONS_ALL);
        start(back, () -> search(back).getFromLocationAsyn(query));
    }

    private GeocodeSearch search(SearchBack back) throws AMapException {
        GeocodeSearch search = new GeocodeSearch(context);
        search.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult result, int code) {
                // A null result or a null address both give null data with the SDK's code.
                RegeocodeAddress a = result == null ? null : result.getRegeocodeAddress();
                back.back(code, a == null ? null : map("formatAddress", a.getFormatAddress(), "province", a.getProvince(),
                        "city", a.getCity(), "district", a.getDistrict(), "township", a.getTownship(),
                        "adcode", a.getAdCode(), "pois", list(a.getPois(), AmapSearchClient::poi)));
            }

            @Override
            public void onGeocodeSearched(GeocodeResult result, int code) {
                back.back(code, result == null ? null : map("addresses", list(result.getGeocodeAddressList(),
                        a -> point(a.getLatLonPoint(), "formatAddress", a.getFormatAddress(),
                                "province", a.getProvince(), "city", a.getCity(), "district", a.getDistrict(),
                                "adcode", a.getAdcode(), "level", a.getLevel()))));
            }
        });
        return search;
    }
}
