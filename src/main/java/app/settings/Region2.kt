/*
 * Regions returned by StationCache.getStationType for a station id.
 */
package app.settings

enum class Region2 {
    Taichung,
    Taipei,
    Taiwan
}
