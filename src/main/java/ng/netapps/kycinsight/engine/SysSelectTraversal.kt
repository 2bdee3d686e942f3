/*
 * Walks a sys-select value. A value is {selectedType, values: {subFieldName: value}}, and a
 * sub-value of that same shape is a nested selection. resolveLeaf follows the chain to its deepest
 * selection; flattenSysSelect collects every sub-field value along the chain, plus the consent and
 * CAC side values that sub-values carry in the shapes BuildSubmission reads at top level.
 */
package ng.netapps.kycinsight.engine

import ng.netapps.kycinsight.models.AnyCodable

object SysSelectTraversal {

    data class Flattened(
        val leafType: String?,
        val entries: Map<String, AnyCodable>,
        val consentAcceptanceId: String?,
        val consentReference: String?,
        val cacKycSubmissionId: String?,
    )

    /** The nested selection among this selection's values, if any. */
    private fun nestedSelection(dict: Map<String, AnyCodable>): Map<String, AnyCodable>? =
        dict["values"]?.dictValue?.values?.firstNotNullOfOrNull { v ->
            v.dictValue?.takeIf { it["selectedType"]?.stringValue != null }
        }

    /** The deepest selection's selectedType and values. */
    fun resolveLeaf(dict: Map<String, AnyCodable>): Pair<String?, Map<String, AnyCodable>?> {
        nestedSelection(dict)?.let { return resolveLeaf(it) }
        return dict["selectedType"]?.stringValue to dict["values"]?.dictValue
    }

    fun flattenSysSelect(dict: Map<String, AnyCodable>?): Flattened {
        val entries = LinkedHashMap<String, AnyCodable>()
        var consentAcceptanceId: String? = null
        var consentReference: String? = null
        var cacKycSubmissionId: String? = null

        fun walk(selection: Map<String, AnyCodable>) {
            for ((name, value) in selection["values"]?.dictValue.orEmpty()) {
                val sub = value.dictValue
                if (sub?.get("selectedType")?.stringValue != null) {
                    walk(sub)
                    continue
                }
                entries[name] = value
                sub?.get("consentAcceptanceId")?.stringValue?.let {
                    consentAcceptanceId = it
                    consentReference = sub["consentReference"]?.stringValue
                }
                if (sub?.get("verified")?.boolValue == true) {
                    sub["kycSubmissionId"]?.stringValue?.let { cacKycSubmissionId = it }
                }
            }
        }

        if (dict.isNullOrEmpty()) return Flattened(null, entries, null, null, null)
        walk(dict)
        return Flattened(
            leafType = resolveLeaf(dict).first,
            entries = entries,
            consentAcceptanceId = consentAcceptanceId,
            consentReference = consentReference,
            cacKycSubmissionId = cacKycSubmissionId,
        )
    }
}
