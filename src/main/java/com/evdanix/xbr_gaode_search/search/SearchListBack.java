/*
 * Like SearchBack, but the data is a list of maps, as input tips give.
 */
package com.evdanix.xbr_gaode_search.search;

import java.util.List;
import java.util.Map;

public interface SearchListBack {
    void back(int code, List<Map<String, Object>> datas);
}
