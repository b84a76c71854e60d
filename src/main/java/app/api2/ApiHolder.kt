package app.api2

import app.api.AppConfig
import app.api.RouteReportApi
import app.network.ClientFactory
import app.network.result.ResultCallAdapterFactory
import ic.A_2

object ApiHolder {

    /**
     * Built once on first access; Kotlin's default lazy is synchronized, so concurrent callers
     * share one instance.
     */
    val api: RouteReportApi get() = apiLazy.value
    private val apiLazy = lazy {
        A_2.b_2()
            .b(jc.a_2.f())
            .a(ResultCallAdapterFactory())
            .g(ClientFactory.getFullClient())
            .c(AppConfig.bikePath)
            .e()
            .b(RouteReportApi::class.java)
    }
}
