/*
 * Four load states of a refreshable screen: initial, pull, success, error.
 */
package app.bus.ui

internal enum class RefreshState {
    InitLoading,
    PullRefresh,
    LoadingSuccess,
    Error
}
