package com.quatador.mobile.platform.phoenix.core;

public final class IntResources {
    public static int httpCacheSize = R.integer.phoenix_http_cache_size;
}
