package app.api

import app.api2.TrainApi
import app.api2.TrainRetrofit

class ServiceLocator {
    companion object {
        fun createService(): TrainApi {
            // Hands out TrainRetrofit.trainApi as is; nothing is created here.
            return TrainRetrofit.trainApi
        }
    }
}
