package eu.lanmetix.aal.networking

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitService {

    /**
     * Retrofit requires a base URL ending in "/" so that relative paths such as "sftpupload/"
     * resolve under it.
     */
    private const val BASE_URL = "https://filesystem.example/"

    // lazy delegate holding the Retrofit instance
    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(
                GsonConverterFactory.create()
            )
            .build()
    }

    /**
     * a generic method for creating an implementation of any interface representing the API to be consumed
     */
    fun <S> createService(serviceClass: Class<S>): S {
        // Every service created here shares the one Retrofit instance.
        return retrofit.create(serviceClass)
    }
}
