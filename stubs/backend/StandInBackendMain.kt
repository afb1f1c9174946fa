// Stand-in for the app's backend server, written for tests and the start command:
// starts it (optional first argument: port, default ephemeral), prints its origin, the seeded
// users and every OTP it issues, and runs until the process is stopped.
package com.evvanex.stubs.backend

object StandInBackendMain {
    @JvmStatic
    fun main(args: Array<String>) {
        val seedJson = Seed.defaultJson()
        val backend = StandInBackend(seedJson, args.firstOrNull()?.toIntOrNull() ?: 0)
        backend.otpListener = { mobile, otp -> println("OTP for $mobile: $otp"); System.out.flush() }
        backend.start()
        Runtime.getRuntime().addShutdownHook(Thread { backend.stop() })
        println("Stand-in backend origin: ${backend.origin}")
        println("API base URL: ${backend.apiBase}")
        Seed.parse(seedJson).users.forEach { println("  user ${it.id} ${it.name} mobile ${it.mobile} role ${it.evvanex_role}") }
        System.out.flush()
        Thread.currentThread().join()
    }
}
