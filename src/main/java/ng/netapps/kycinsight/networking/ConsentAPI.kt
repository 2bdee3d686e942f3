/*
 * The consent side of verification: the merchant's consent mode, which the session checks before
 * a load is ready, and the finalisation of a consent requirement the user has accepted.
 */
package ng.netapps.kycinsight.networking

import kotlinx.serialization.Serializable

@Serializable
data class ConsentMode(
    val allowDirectVerification: Boolean = false,
    val directVerificationAllowedTypes: List<String> = emptyList(),
    val directProviderCounterparts: List<DirectProviderCounterpart>? = null,
)

@Serializable
data class DirectProviderCounterpart(val directType: String, val consentType: String)

/** What finalizeRequirement and finalizeCacRequirement answer. */
@Serializable
data class RequirementResult(val requirementState: String, val message: String? = null)

class ConsentAPI(private val client: GraphQLClient) {

    suspend fun getMyConsentMode(): ConsentMode =
        client.request(GET_MY_CONSENT_MODE, emptyMap(), "getMyConsentMode", ConsentMode.serializer())

    suspend fun finalizeRequirement(
        processToken: String,
        consentAcceptanceId: String,
        providerId: String,
        levelSlug: String?,
        consentReference: String?,
        additionalInfo: Map<String, Any?>,
    ): RequirementResult = client.request(
        FINALIZE_REQUIREMENT,
        mapOf(
            "processToken" to processToken, "consentAcceptanceId" to consentAcceptanceId,
            "providerId" to providerId, "levelSlug" to levelSlug,
            "consentReference" to consentReference, "additionalInfo" to additionalInfo,
        ),
        "finalizeRequirement",
        RequirementResult.serializer(),
    )

    private companion object {
        const val GET_MY_CONSENT_MODE = """
            query getMyConsentMode {
              getMyConsentMode { allowDirectVerification directVerificationAllowedTypes directProviderCounterparts { directType consentType } }
            }
        """
        const val FINALIZE_REQUIREMENT = $$"""
            mutation finalizeRequirement($processToken: String!, $consentAcceptanceId: String!, $providerId: String!, $levelSlug: String, $consentReference: String, $additionalInfo: JSON) {
              finalizeRequirement(processToken: $processToken, consentAcceptanceId: $consentAcceptanceId, providerId: $providerId, levelSlug: $levelSlug, consentReference: $consentReference, additionalInfo: $additionalInfo) { requirementState message }
            }
        """
    }
}
