/*
 * Callback for a result code plus one map, which is null when setup fails or the SDK gives no
 * result.
 */
package com.evdanix.xbr_gaode_search.search;

import java.util.Map;

public interface SearchBack {
    void back(int code, Map<String, Object> data);
}
