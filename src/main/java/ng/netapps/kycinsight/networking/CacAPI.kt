/*
 * Finalises a CAC business requirement once the business lookup has produced a verified
 * submission id.
 */
package ng.netapps.kycinsight.networking

class CacAPI(private val client: GraphQLClient) {

    suspend fun finalizeCacRequirement(
        processToken: String,
        cacKycSubmissionId: String,
        providerId: String,
        levelSlug: String?,
        additionalInfo: Map<String, Any?>,
    ): RequirementResult = client.request(
        FINALIZE_CAC_REQUIREMENT,
        mapOf(
            "processToken" to processToken, "cacKycSubmissionId" to cacKycSubmissionId,
            "providerId" to providerId, "levelSlug" to levelSlug, "additionalInfo" to additionalInfo,
        ),
        "finalizeCacRequirement",
        RequirementResult.serializer(),
    )

    private companion object {
        const val FINALIZE_CAC_REQUIREMENT = $$"""
            mutation finalizeCacRequirement($processToken: String!, $cacKycSubmissionId: String!, $providerId: String!, $levelSlug: String, $additionalInfo: JSON) {
              finalizeCacRequirement(processToken: $processToken, cacKycSubmissionId: $cacKycSubmissionId, providerId: $providerId, levelSlug: $levelSlug, additionalInfo: $additionalInfo) { requirementState message }
            }
        """
    }
}
