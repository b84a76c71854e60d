/*
 * The button styles: Secondary and Tertiary carry no data, while Primary may carry a loading state
 * that defaults to null.
 */
package com.quatador.mobile.client.android.abu.bus.ui.view

import bus.ui.view.LoadingState

sealed class ButtonType{
    object Secondary : ButtonType()
    object Tertiary : ButtonType()
    data class Primary(val loadingState: LoadingState?=null): ButtonType()
}
