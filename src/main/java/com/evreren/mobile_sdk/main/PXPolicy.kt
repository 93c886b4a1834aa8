/*
 * Holds the SDK settings for one start. By default interception is NONE, the doctor check is off
 * and no hosts are listed.
 */
package com.evreren.mobile_sdk.main

/**
 * The app's settings for the SDK, given to EvreRen.start
 * @param domainsByAppId the hosts whose requests are intercepted, per app id; none means every host
 * @param collectorUrl the base URL of the collector
 */
class PXPolicy(
    val urlRequestInterceptionType: PXPolicyUrlRequestInterceptionType = PXPolicyUrlRequestInterceptionType.NONE,
    val doctorCheckEnabled: Boolean = false,
    val collectorUrl: String = "https://collector.sdk-collector.example",
    private val domainsByAppId: Map<String, List<String>> = mapOf(),
) {
    /**
     * An app id not in the map gets the empty list, the same as one listed with no hosts.
     */
    fun domains(appId: String): List<String> = domainsByAppId[appId] ?: listOf()
}
