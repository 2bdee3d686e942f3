/*
 * The normalised schema the widget renders: steps (levels) holding sections (providers) holding
 * WidgetField values, with the statuses and update flags the session reads to pick its cursor.
 */
package ng.netapps.kycinsight.models

data class WidgetSchema(
    val processToken: String,
    val steps: List<WidgetStep>,
)

data class WidgetStep(
    val id: String,
    val title: String,
    val slug: String,
    val status: WidgetStatus,
    val sections: List<WidgetSection>,
    val requiresUpdate: Boolean = false,
)

data class WidgetSection(
    val id: String,
    val title: String,
    val status: WidgetStatus,
    val providerId: String,
    val providerType: String,
    val fields: List<WidgetField>,
    val submittedValues: Map<String, AnyCodable>? = null,
    val requiresUpdate: Boolean = false,
    val updateReason: RequiresUpdateReason? = null,
)

enum class WidgetStatus { INITIALIZED, PENDING, APPROVED, REJECTED }

enum class RequiresUpdateReason { REQUIREMENTS_CHANGED, PENDING_PLACEHOLDER }
