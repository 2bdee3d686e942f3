/*
 * Creates (or finds) the customer's verification process for a merchant and returns its levels,
 * providers and fields in the wire shape that SchemaNormalizer reads.
 */
package ng.netapps.kycinsight.networking

import ng.netapps.kycinsight.models.RawCustomerSession

class KycCustomerAPI(private val client: GraphQLClient) {

    suspend fun createMerchantCustomer(
        key: String,
        vName: String,
        phone: String,
        levelSlug: String?,
        vLogo: String?,
    ): RawCustomerSession = client.request(
        CREATE_MERCHANT_CUSTOMER,
        mapOf("key" to key, "vName" to vName, "phone" to phone, "levelSlug" to levelSlug, "vLogo" to vLogo),
        "createMerchantCustomer",
        RawCustomerSession.serializer(),
    )

    private companion object {
        const val CREATE_MERCHANT_CUSTOMER = $$"""
            mutation createMerchantCustomer($key: String!, $vName: String!, $phone: String!, $levelSlug: String, $vLogo: String) {
              createMerchantCustomer(key: $key, vName: $vName, phone: $phone, levelSlug: $levelSlug, vLogo: $vLogo) {
                processToken
                levels { levelSlug levelName status providersInfo { _id type service shortName status fields data } }
              }
            }
        """
    }
}
