package io.selrator.core

import io.selrator.managers.ApiClient

/**
 * A part of the SDK that SelraTor.configure sets up and SelraTor.reset tears down.
 */
interface SelraTorModule {
    val name: String
    val version: String
    fun configure(config: SelraTorConfig)
    fun reset()
    fun setNetworkClient(client: ApiClient)
}
