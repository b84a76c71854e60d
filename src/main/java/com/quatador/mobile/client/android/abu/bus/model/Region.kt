package com.quatador.mobile.client.android.abu.bus.model

/**
 * Reply of the region-block check; nothing in the app reads its content.
 */
class Region
