package news.breaking2

import app.api.AppConfig
import app.network.ClientFactory
import app.network.result.ResultCallAdapterFactory
import ic.A_2
import jc.a_2

object BreakingNewsApiHolder {
    /**
     * Built once, on the first getService call, and shared after that; lazy's default mode
     * synchronizes that first build.
     */
    private val apiService: BreakingNewsApi by lazy {
        val normalizer = a_2.f()

        ClientFactory.getDefaultClient().let {
            A_2.b_2()
                .b(normalizer)
                .a(ResultCallAdapterFactory.ResultCallAdapterFactoryImpl())
                .g(it)
                .c(AppConfig.taichungKey)
                .e()
                .b(BreakingNewsApi::class.java)
        }
    }

    fun getService(): BreakingNewsApi = apiService
}
