package app.api

import app.api2.TrainApi
import app.api2.TrainRetrofit

class ServiceLocator {
    companion object {
        fun createService(): TrainApi {
            // Hands out TrainRetrofit.api, which builds the service on first use.
            return TrainRetrofit.api
        }
    }
}
