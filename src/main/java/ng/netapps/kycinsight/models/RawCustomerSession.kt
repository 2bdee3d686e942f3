/*
 * The wire shape of the createMerchantCustomer reply: a process token and its levels, each level
 * holding providers, each provider holding its RawField list and the payload the customer has
 * already submitted. SchemaNormalizer turns it into a WidgetSchema and decodes sys-select options
 * as nested RawProvider values.
 */
package ng.netapps.kycinsight.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RawCustomerSession(
    val processToken: String,
    val levels: List<RawLevel> = emptyList(),
)

@Serializable
data class RawLevel(
    val levelSlug: String,
    val levelName: String = "",
    val status: String? = null,
    val providersInfo: List<RawProvider> = emptyList(),
)

/** Like RawField, the JSON key "_id" fills id. */
@Serializable
data class RawProvider(
    @SerialName("_id") val id: String = "",
    val type: String,
    val service: String = "",
    val shortName: String? = null,
    val status: String? = null,
    val fields: List<RawField> = emptyList(),
    val data: RawProviderData? = null,
)

@Serializable
data class RawProviderData(
    val kycPayload: List<RawPayloadEntry>? = null,
)

@Serializable
data class RawPayloadEntry(
    val field: String,
    @Serializable(with = AnyCodableSerializer::class) val value: AnyCodable? = null,
    val type: String? = null,
)
