package com.evdanix.xbr_gaode_search;

public final class R {
    private R(){}
}
