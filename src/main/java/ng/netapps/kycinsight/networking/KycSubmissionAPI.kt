/*
 * Sends one section's built payload as the submitKyc mutation; its variables are the payload's
 * toVariable map.
 */
package ng.netapps.kycinsight.networking

import ng.netapps.kycinsight.engine.BuildSubmission

class KycSubmissionAPI(private val client: GraphQLClient) {

    suspend fun submit(payload: BuildSubmission.BuiltPayload) {
        client.execute(SUBMIT_KYC, payload.toVariable())
    }

    private companion object {
        const val SUBMIT_KYC = $$"""
            mutation submitKyc($processToken: String!, $providerId: String!, $kycType: String!, $kycPayload: [KycPayloadInput!]!, $levelSlug: String, $optionalType: String, $consentAcceptanceId: String, $consentReference: String) {
              submitKyc(processToken: $processToken, providerId: $providerId, kycType: $kycType, kycPayload: $kycPayload, levelSlug: $levelSlug, optionalType: $optionalType, consentAcceptanceId: $consentAcceptanceId, consentReference: $consentReference) { status }
            }
        """
    }
}
