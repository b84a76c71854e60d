/*
 * Builds the content of the favorites widget. updateFavorites cancels any running load, pushes an
 * interim state to FavoriteWidgetProvider, then launches loadFavorites on the IO dispatcher.
 * loadFavorites checks the delay gate and the active account, then takes the favorites from
 * FavoritesPreference's cache or from a reload. It trims them to a few groups and stops, fetches
 * one estimation per distinct routeKey, indexes the results by routeKey and merges each into its
 * stop payload. The outcome is stored in favoritesState, which the next update call reads, and is
 * sent to the widget.
 */
package com.quatador.mobile.client.android.abu.bus.favorites.widget

import android.content.Context
import android.util.SparseArray
import androidx.collection.SparseArrayCompat
import arrival.EstimationFactory
import com.quatador.mobile.client.android.abu.bus.core.account.PhoenixAccountManager
import com.quatador.mobile.client.android.abu.bus.model.widget.favorites.FavoriteItem
import app.theme.ThemeAccessor
import estimation.EstimationChangePayload
import favorites.FavoritesResult
import favoritesstore.FavoritesPreference
import logging.FavoritesLogger
import app.api.NetworkMonitor
import region.RegionStatus
import estimation2.EstimationRepository
import app.transit.EstimationStatus
import app.transit.RouteEstimation
import app.transit.Stop
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext

internal object FavoriteProvider {
    private val repository = NetworkMonitor.createMonitor()

    /**
     * Starts as Loading and only this object changes it; updateFavorites reads it to choose
     * whether the widget first sees Loading or Updating.
     */
    var favoritesState: FavoritesResult = FavoritesResult.Loading
        private set

    private val estimationFetcher = EstimationRepository()
    private val delayGate = RegionStatus()
    /**
     * Holds the latest launched load so that the next updateFavorites call can cancel it before
     * starting another.
     */
    private var updateJob: Job? = null

    /**
     * Each instance describes one fetched route, and indexEstimations stores it under routeKey.
     */
    sealed class RouteEstimateResult constructor(open val routeKey: Int) {
        data class Estimation(
            override val routeKey: Int,
            val estimations: SparseArray<estimation.Estimation>,
        ) : RouteEstimateResult(routeKey)

        data class Error(
            override val routeKey: Int,
            val exception: Throwable,
        ) : RouteEstimateResult(routeKey)

        data class NoNetwork(
            override val routeKey: Int,
        ) : RouteEstimateResult(routeKey)
    }

    /**
     * Finds the stop's route result. With an Estimation, a matching stopId sets the status through
     * EstimationFactory, and a missing stopId gives NotExisted. NoNetwork sets the NoNetwork
     * status. An Error, or no result for the route, returns the payload unchanged, so its status
     * stays Loading as built in loadFavorites.
     */
    private fun applyEstimation(
        compat: SparseArrayCompat<RouteEstimateResult>,
        payload: EstimationChangePayload,
    ): EstimationChangePayload {
        val result = compat[payload.stop.routeKey]
        return when (result) {
            is RouteEstimateResult.Estimation -> {
                val estimation = result.estimations[payload.stop.stopId]
                if (estimation != null) {
                    payload.withEstimation(EstimationFactory.status(estimation), estimation)
                } else {
                    payload.copy(status = EstimationStatus.NotExisted)
                }
            }
            is RouteEstimateResult.Error -> payload
            is RouteEstimateResult.NoNetwork -> payload.copy(status = EstimationStatus.NoNetwork)
            null -> payload
        }
    }

    private suspend fun loadFavorites(context: Context): FavoritesResult {
        FavoritesLogger.log(context, "FavoriteProvider.getFavorites")
        val accountManager = PhoenixAccountManager.getInstance(context)
        try {
            // A non-null delay ends the load with Done before the account or network is touched.
            if (delayGate.delay() != null) {
                return FavoritesResult.Done
            }
            val account = accountManager.getActiveAccount(context)
            if (account == null || !account.isActive) {
                return FavoritesResult.Empty
            }
            val favoriteService = FavoritesPreference.instance
            // Cached data is used only when it is non-empty and the result has observers.
            // Otherwise the favorites are reloaded, and getOrThrow sends a failed reload to the
            // catch below as ErrorState.
            val favorites =
                if (favoriteService.result.value?.data?.isNotEmpty() == true && favoriteService.result.hasObservers()
                ) {
                    favoriteService.result.value?.data!!
                } else {
                    favoriteService.reload(true, true).getOrThrow()
                }

            // Keeps at most two groups with three stops each, so a load fetches no more than six
            // routes; index records each group's position.
            val favoritesItems: List<FavoriteItem> = favorites.take(2).mapIndexed { index, it ->
                FavoriteItem(
                    it.group.name,
                    index,
                    it.group.id,
                    it.group.entries.take(3).map { entry ->
                        EstimationChangePayload(
                            Stop(
                                entry.stop.provider,
                                entry.stop.routeKey,
                                entry.stop.routeName,
                                entry.stop.pathId,
                                entry.stop.pathName,
                                entry.stop.stopId,
                                entry.stop.stopName,
                                0,
                                0.0,
                                0.0
                            ),
                            EstimationStatus.Loading,
                            null
                        )
                    }
                )
            }

            // The set removes duplicate routes, so stops on routes 5, 5 and 7 cause two fetches,
            // not three.
            val routeKeys = favoritesItems.flatMap {
                it.stops.map { item -> item.stop.routeKey }
            }.toSet()
            val response = withContext(coroutineContext) {
                routeKeys.map { routeKey ->
                    supervisorScope {
                        async(CoroutineName("Favorite$routeKey")) {
                            var result: RouteEstimation? = null
                            var error: Exception? = null
                            // Catching here turns one route's failure into a per-route result
                            // instead of failing the whole load.
                            try {
                                result = estimationFetcher.fetchRouteEstimation(routeKey)
                            } catch (exception: Exception) {
                                error = exception
                            }
                            when {
                                result != null -> RouteEstimateResult.Estimation(
                                    routeKey,
                                    result.estimations
                                )
                                // Reached when the fetch threw or returned null. Being
                                // disconnected gives NoNetwork. Otherwise the result is an Error
                                // carrying the caught exception, or a generic one when null came
                                // back without a throw.
                                !repository.isConnected() -> RouteEstimateResult.NoNetwork(routeKey)
                                else -> RouteEstimateResult.Error(
                                    routeKey,
                                    error ?: Exception("Unknown exception")
                                )
                            }
                        }
                    }
                }.awaitAll()
            }
            // Keys come from the deduplicated set, so no entry overwrites another.
            val compat = indexEstimations(response)
            val items = favoritesItems.map { item ->
                item.copy(
                    stops = item.stops.map { entry ->
                        applyEstimation(compat, entry)
                    }
                )
            }
            return FavoritesResult.FavoritesLoaded(
                items,
                System.currentTimeMillis()
            )
        } catch (e: Exception) {
            // Cancellation is rethrown so that a cancelled updateJob stops instead of publishing
            // ErrorState.
            if (e is CancellationException) throw e
            // Any other exception thrown during the load becomes an ErrorState for the widget.
            return FavoritesResult.ErrorState(e)
        }
    }

    private fun indexEstimations(list: List<RouteEstimateResult>): SparseArrayCompat<RouteEstimateResult> {
        val compat = SparseArrayCompat<RouteEstimateResult>()
        list.forEach {
            compat.put(it.routeKey, it)
        }
        return compat
    }

    fun updateFavorites(
        context: Context
    ) {
        FavoritesLogger.log(context, "updateFavorites")
        // The previous load is cancelled so the newest request supersedes it.
        updateJob?.cancel()
        // On the first run the widget keeps showing Loading; later runs show Updating while the
        // old content is refreshed.
        if (favoritesState == FavoritesResult.Loading) {
            FavoriteWidgetProvider.update(favoritesState, context)
        } else {
            favoritesState = FavoritesResult.Updating
            FavoriteWidgetProvider.update(favoritesState, context)
        }
        favoritesState = FavoritesResult.Updating
        // Handles failures that escape loadFavorites's own catch, such as one thrown by the widget
        // update inside the launch, and publishes them as ErrorState.
        val exceptionHandler = CoroutineExceptionHandler { _, exception ->
            favoritesState = FavoritesResult.ErrorState(exception)
            FavoriteWidgetProvider.update(favoritesState, context)
        }
        // Runs in GlobalScope, which is not tied to any caller's lifecycle, so only a cancel
        // through updateJob stops it.
        updateJob = GlobalScope.launch(exceptionHandler + ThemeAccessor.getIoDispatcher()) {
            favoritesState = loadFavorites(context)
            FavoriteWidgetProvider.update(favoritesState, context)
        }
    }
}
