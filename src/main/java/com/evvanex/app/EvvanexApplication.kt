/*
 * Builds the app's single object graph once at process start and exposes it as read-only
 * properties that activities reach by casting the application. Storage comes first: the database
 * backs both the cache store and the field survey repository, and preferences feed ApiClient and
 * the repositories. The outbox sync and prefetch services are built from the repositories and the
 * network monitor, and are started only after every property is assigned. The class also gives
 * Coil an image loader whose HTTP client adds the current bearer token to photo content requests.
 */
package com.evvanex.app

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import com.evvanex.app.data.AppPreferences
import com.evvanex.app.data.fieldsurvey.FieldSurveyRepository
import com.evvanex.app.data.local.AppDatabase
import com.evvanex.app.data.local.CacheStore
import com.evvanex.app.data.local.NetworkMonitor
import com.evvanex.app.data.local.OutboxSyncService
import com.evvanex.app.data.local.PrefetchService
import com.evvanex.app.data.repository.AuthRepositoryImpl
import com.evvanex.app.data.repository.LocationRepositoryImpl
import com.evvanex.app.data.repository.MasterDataRepositoryImpl
import com.evvanex.app.data.repository.OwnerRepositoryImpl
import com.evvanex.app.data.repository.ProfileRepositoryImpl
import com.evvanex.app.data.repository.SurveyRepositoryImpl
import com.evvanex.app.domain.repository.AuthRepository
import com.evvanex.app.domain.repository.LocationRepository
import com.evvanex.app.domain.repository.MasterDataRepository
import com.evvanex.app.domain.repository.OwnerRepository
import com.evvanex.app.domain.repository.ProfileRepository
import com.evvanex.app.domain.repository.SurveyRepository
import com.evvanex.app.network.ApiClient
import okhttp3.OkHttpClient
import org.osmdroid.config.Configuration
import java.util.concurrent.TimeUnit

class EvvanexApplication : Application(), ImageLoaderFactory {

    /**
     * Each property has a private setter and is assigned only in onCreate. Reading one before
     * onCreate has run throws UninitializedPropertyAccessException.
     */
    lateinit var preferences: AppPreferences
        private set
    lateinit var authRepository: AuthRepository
        private set
    lateinit var locationRepository: LocationRepository
        private set
    lateinit var surveyRepository: SurveyRepository
        private set
    lateinit var profileRepository: ProfileRepository
        private set
    lateinit var masterDataRepository: MasterDataRepository
        private set
    lateinit var ownerRepository: OwnerRepository
        private set

    lateinit var fieldSurveyRepository: FieldSurveyRepository
        private set

    lateinit var cacheStore: CacheStore
        private set
    lateinit var database: AppDatabase
        private set
    lateinit var outboxSyncService: OutboxSyncService
        private set
    lateinit var prefetchService: PrefetchService
        private set
    lateinit var networkMonitor: NetworkMonitor
        private set

    override fun onCreate() {
        super.onCreate()

        preferences = AppPreferences(this)
        // Created before everything that takes it or its DAOs: the cache store, the field survey
        // repository and the outbox sync service.
        database = AppDatabase.get(this)
        cacheStore = CacheStore(database)
        networkMonitor = NetworkMonitor(this)
        fieldSurveyRepository = FieldSurveyRepository(database.fieldSurveyDao())
        ApiClient.init(preferences)
        // osmdroid loads its settings from a private preferences file of its own. The user agent
        // is set to the package name, which osmdroid sends with its map tile requests.
        Configuration.getInstance().load(this, getSharedPreferences("osmdroid", MODE_PRIVATE))
        Configuration.getInstance().userAgentValue = packageName
        locationRepository = LocationRepositoryImpl(preferences, cacheStore)
        surveyRepository = SurveyRepositoryImpl(cacheStore)
        authRepository = AuthRepositoryImpl(preferences, cacheStore)
        profileRepository = ProfileRepositoryImpl()
        masterDataRepository = MasterDataRepositoryImpl(cacheStore)
        ownerRepository = OwnerRepositoryImpl(cacheStore)
        outboxSyncService = OutboxSyncService(
            database.outboxDao(),
            preferences,
            surveyRepository,
            networkMonitor,
            fieldSurveyRepository,
        )
        prefetchService = PrefetchService(
            networkMonitor,
            cacheStore,
            locationRepository,
            masterDataRepository,
            ownerRepository,
            surveyRepository,
        )

        // Both services start last, so every dependency they were given is already assigned.
        prefetchService.start()
        outboxSyncService.start()
    }

    /**
     * Coil calls this through ImageLoaderFactory when it first needs its default loader. Images
     * are fetched with a 30 second connect timeout and a 90 second read timeout.
     */
    override fun newImageLoader(): ImageLoader {
        val okHttp = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val request = chain.request()
                val url = request.url.toString()
                // Only URLs that contain both fragments are changed. For example, a path like
                // /api/evvanex/photo/42/content gets the header, while all other image URLs pass
                // through untouched.
                if (url.contains("/api/evvanex/photo/") && url.contains("/content")) {
                    // The token is read for each request, so a token set after the loader was
                    // built is still used.
                    val token = ApiClient.authToken()
                    // With a null or blank token, the photo request is sent without an
                    // Authorization header and falls through to the plain proceed below.
                    if (!token.isNullOrBlank()) {
                        return@addInterceptor chain.proceed(
                            request.newBuilder()
                                .header("Authorization", "Bearer $token")
                                .build()
                        )
                    }
                }
                chain.proceed(request)
            }
            .build()

        return ImageLoader.Builder(this)
            .okHttpClient(okHttp)
            .crossfade(true)
            .build()
    }
}
