/*
 * Package-private interface whose one method lets implementers define what subscribing a
 * PhoenixAccount does.
 */
package com.quatador.mobile.platform.phoenix.core;

interface INotificationManager {
    /**
     * Returns nothing and declares no checked exceptions.
     */
    void subscribe(final PhoenixAccount account);
}
