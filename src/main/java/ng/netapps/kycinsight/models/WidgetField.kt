/*
 * Holds one form field as serializable data; itemFields nests further WidgetField values, so a
 * field can carry its own list of sub-fields.
 */
package ng.netapps.kycinsight.models

import kotlinx.serialization.Serializable

/**
 * When decoding, only id, name, label, kind and required must be present; options, row limits and
 * allow flags fall back to null if omitted.
 */
@Serializable
data class WidgetField(
    val id: String,
    val name: String,
    val label: String,
    val kind: FieldKind,
    val required: Boolean,
    val options: List<WidgetOption>? = null,
    val kycType: String? = null,
    val sysSelectOptions: List<SysSelectOption>? = null,
    val itemFields: List<WidgetField>? = null,
    val minRows: Int? = null,
    val maxRows: Int? = null,
    val defaultRows: Int? = null,
    val allowAdd: Boolean? = null,
    val allowDelete: Boolean? = null,
    val allowDuplicate: Boolean? = null,
    val allowReorder: Boolean? = null,
    val alreadySupplied: Boolean? = null,
)
