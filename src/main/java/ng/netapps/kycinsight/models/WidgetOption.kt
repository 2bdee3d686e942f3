/*
 * Choices a WidgetField offers: WidgetOption for select, radio and checkbox kinds, and
 * SysSelectOption for a sys-select, where each choice is a nested provider with its own fields.
 */
package ng.netapps.kycinsight.models

import kotlinx.serialization.Serializable

@Serializable
data class WidgetOption(
    val label: String,
    val value: String,
)

@Serializable
data class SysSelectOption(
    val id: String,
    val providerType: String,
    val serviceLabel: String,
    val fields: List<WidgetField>,
)
