package app.settings

/**
 * Each collector in this file emits exactly one value per collect() call, read from settings at
 * that moment. Later setting changes are not pushed, so callers must call collect() again to see
 * them.
 */
class BikeStationDisplayCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<PreferenceSettings.BikeStationDisplay>,
    private val settings: PreferenceSettings
) {
    /**
     * Suspends until the downstream collector accepts the value, and any exception thrown
     * downstream propagates out of collect().
     */
    suspend fun collect() {
        this.collector.emit(this.settings.getBikeDisplayLayerValue())
    }
}
class IncrementUpdateEnabledCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>,
    private val settings: PreferenceSettings
) {
    suspend fun collect() {
        this.collector.emit(this.settings.isIncrementUpdateEnabled2())
    }
}
class LockScreenStateCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>,
    private val settings: PreferenceSettings
) {
    suspend fun collect() {
        this.collector.emit(this.settings.isLockScreen2())
    }
}
class NotificationBreakingCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>,
    private val settings: PreferenceSettings
) {
    suspend fun collect() {
        this.collector.emit(this.settings.isNotificationBreakingEnabled2())
    }
}
class NotificationDebugCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>,
    private val settings: PreferenceSettings
) {
    suspend fun collect() {
        this.collector.emit(this.settings.isNotificationDebugEnabled2())
    }
}
class NotificationOperationCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>,
    private val settings: PreferenceSettings
) {
    suspend fun collect() {
        this.collector.emit(this.settings.isNotificationOperationEnabled2())
    }
}
class NotificationLoyaltyPlantCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>,
    private val settings: PreferenceSettings
) {
    suspend fun collect() {
        this.collector.emit(this.settings.isNotificationLoyaltyPlantEnabled2())
    }
}
