package app.cache

/**
 * The Date and Last-Modified header times (epoch milliseconds, 0 when absent) of a fetched
 * response.
 */
class CacheResult {
    var responseDate: Long = 0
    var lastModified: Long = 0
}
