package com.evvanex.app

import com.evvanex.stubs.backend.StandInBackend
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * Robolectric with the stand-in backend: it is started once per JVM before the application of the
 * first test, which points ApiEndpoints at it, and its classes are shared by every sandbox. The
 * other stand-ins (stubs/location, stubs/camera) use Android classes, so each sandbox loads its own.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        StandInBackend.shared
    }

    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("com.evvanex.stubs.backend")
            .build()
}
