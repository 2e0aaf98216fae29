package io.selrator.core

import io.selrator.managers.ApiClient

/**
 * What SelraTor.configure builds: the config and the API client made from it.
 */
class DependencyContainer(
    val config: SelraTorConfig,
    val apiClient: ApiClient
)
