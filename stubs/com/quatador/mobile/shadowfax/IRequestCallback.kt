// Stand-in for the Shadowfax push client (an outside SDK that no registry serves): only the members
// that the app calls. Registration and topic subscriptions are kept on the device; no server is reached.
package com.quatador.mobile.shadowfax

interface IRequestCallback {
    @Retention(AnnotationRetention.SOURCE)
    annotation class RequestErrorCode

    fun onSuccess()
    fun onError(@RequestErrorCode errorCode: Int, errorMsg: String)

    interface GetAssociationCallback {
        fun onSuccess(result: List<Association>)
        fun onError(@RequestErrorCode errorCode: Int, errorMsg: String)
    }

    interface IGetSubscriptionCallback {
        fun onSuccess(result: List<Subscription>)
        fun onError(@RequestErrorCode errorCode: Int, errorMsg: String)
    }
}
