package app.di2

import app.dashboard.DashboardViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val viewModelModule = module {
    // Callers must pass the breaking-news list id, then the highlight list id, in this order.
    viewModel { (listId: String, hlListId: String) ->
        DashboardViewModel(listId, hlListId)
    }
}
