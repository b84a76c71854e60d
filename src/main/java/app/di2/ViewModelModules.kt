package app.di2

import app.dashboard.DashboardViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val viewModelModule = module {
    // Callers must pass cookie, then userAgent, in this order.
    viewModel { (cookie: String, userAgent: String) ->
        DashboardViewModel(cookie, userAgent)
    }
}
