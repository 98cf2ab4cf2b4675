/*
 * Truck options for truckRouteSearch; unset fields stay light size and zero.
 */
package com.evdanix.xbr_gaode_search.search.core;

import com.amap.api.services.route.RouteSearch;

public class TruckInfo {
    public int size = RouteSearch.TRUCK_SIZE_LIGHT;
    public float height;
    public float width;
    public float load;
    public float weight;
    public float axis;
}
