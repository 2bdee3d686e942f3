/*
 * Describes one form field as decoded from JSON, including its input type, options and flags;
 * itemFields nests further RawField entries for row-based fields, with row-count limits and add,
 * delete, duplicate and reorder permissions.
 */
package ng.netapps.kycinsight.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key "_id" fills id, which falls back to an empty string when absent, and every nullable
 * property falls back to null. Name, title and inputType have no default, so decoding fails when
 * any of them is missing.
 */
@Serializable
data class RawField(
    @SerialName("_id")            val id: String                  = "",
    val name: String,
    val title: String,
    val inputType: String,
    val options: List<@Serializable(with = AnyCodableSerializer::class) AnyCodable>? = null,
    val required: Boolean?               = null,
    val itemFields: List<RawField>?      = null,
    val minRows: Int?                    = null,
    val maxRows: Int?                    = null,
    val defaultRows: Int?                = null,
    val allowAdd: Boolean?               = null,
    val allowDelete: Boolean?            = null,
    val allowDuplicate: Boolean?         = null,
    val allowReorder: Boolean?           = null,
    val alreadySupplied: Boolean?        = null
)
