package io.selrator.core

/**
 * Settings given to SelraTor.configure.
 *
 * @param apiBaseUrl Base URL of the paywall API (the API client and the renderer's asset host use it)
 * @param environment PRODUCTION, or DEVELOPMENT for the local asset host
 */
data class SelraTorConfig(
    val apiBaseUrl: String = "https://api.paywall-service.example/v1",
    val environment: Environment = Environment.PRODUCTION
) {
    enum class Environment { PRODUCTION, DEVELOPMENT }

    companion object {
        /**
         * Process-wide locale override for the paywall and survey screens; null or blank follows
         * the device language.
         */
        @Volatile
        var localeOverride: String? = null
            @JvmName("localeOverrideOrNull") get

        fun getLocaleOverride(): String? = localeOverride
    }
}
