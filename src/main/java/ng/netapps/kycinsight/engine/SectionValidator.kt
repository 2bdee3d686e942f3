/*
 * Checks form input values against widget field definitions and returns a user-facing error
 * message, or null when a value is acceptable. The per-field validate branches on the field kind.
 * Capture and verification kinds only check that a key result id is present, composite kinds
 * recurse into their inner or row fields, and all other kinds fall through to an emptiness test
 * followed by format checks. The section-level validate runs the per-field check over every field
 * and collects the messages keyed by field id. isEmpty supplies the emptiness rule that both paths
 * share.
 */
package ng.netapps.kycinsight.engine

import java.net.URI

import ng.netapps.kycinsight.models.AnyCodable
import ng.netapps.kycinsight.models.FieldKind
import ng.netapps.kycinsight.models.SysSelectOption
import ng.netapps.kycinsight.models.WidgetField
import ng.netapps.kycinsight.models.WidgetSection

object SectionValidator {
    val emailRegex = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")
    /**
     * Accepts 24-hour HH:MM with two-digit hours, so "09:30" and "23:59" pass while "9:30" and
     * "24:00" fail.
     */
    val timeRegex = Regex("^([01]\\d|2[0-3]):[0-5]\\d$")

    /**
     * Reports whether java.net.URI accepts the string, turning any thrown error into false.
     */
    private fun isValidUrl(s: String): Boolean {
        return try {
            URI(s); true
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Returns only the first error found, and kinds handled by an early branch never reach the
     * generic emptiness and format checks at the end.
     */
    fun validate(field: WidgetField, value: AnyCodable?): String? {
        if (field.kind == FieldKind.LIVENESS) {
            val selfie = value?.dictValue?.get("selfieImage")?.stringValue ?: ""
            return if (selfie.isEmpty() && field.required) "Please complete the photo capture." else null
        }
        if (field.kind == FieldKind.FILE || field.kind == FieldKind.IMAGE) {
            val hasFile = (value?.dictValue?.get("fileId")?.stringValue ?: "").isNotEmpty()
            if (!hasFile && field.required) return "${field.label} is required."
            return null
        }
        if (field.kind == FieldKind.NIN_CONSENT) {
            val accId = value?.dictValue?.get("consentAcceptanceId")?.stringValue ?: ""
            return if (accId.isEmpty() && field.required) "Please complete NIN verification." else null
        }
        if (field.kind == FieldKind.DRIVERS_LICENSE_CONSENT) {
            val accId = value?.dictValue?.get("consentAcceptanceId")?.stringValue ?: ""
            return if (accId.isEmpty() && field.required) "Please complete Driver's License verification." else null
        }
        if (field.kind == FieldKind.PASSPORT_CONSENT) {
            val accId = value?.dictValue?.get("consentAcceptanceId")?.stringValue ?: ""
            return if (accId.isEmpty() && field.required) "Please complete International Passport verification." else null
        }
        if (field.kind == FieldKind.CAC_CONSENT) {
            val accId = value?.dictValue?.get("consentAcceptanceId")?.stringValue ?: ""
            return if (accId.isEmpty() && field.required) "Please complete CAC verification." else null
        }
        if (field.kind == FieldKind.CAC_BUSINESS_LOOKUP) {
            // A business lookup counts as done if either kycSubmissionId or _id is present, and
            // kycSubmissionId wins when both exist.
            val sub = value?.dictValue?.get("kycSubmissionId")?.stringValue
                ?: value?.dictValue?.get("_id")?.stringValue ?: ""
            return if (sub.isEmpty() && field.required) "Please complete the CAC business verification." else null
        }
        if (field.kind == FieldKind.SYS_SELECT) {
            val composite = value?.dictValue
            val selectedType = composite?.get("selectedType")?.stringValue
            if (selectedType.isNullOrEmpty()) {
                return if (field.required) "${field.label} is required." else null
            }
            val option = field.sysSelectOptions?.find { it.providerType == selectedType }
                ?: return null // unknown provider type: skip inner validation
            // Inner values are looked up by inner field name rather than id. Only required inner
            // fields are checked, and an inner format error is reported before the inner emptiness
            // message.
            val subValues = composite?.get("values")?.dictValue ?: emptyMap()
            for (inner in option.fields) {
                if (!inner.required) continue
                val innerValue = subValues[inner.name]
                validate(inner, innerValue)?.let { return it }
                if (isEmpty(innerValue)) return "${inner.label} is required to continue."
            }
            return null
        }
        if (field.kind == FieldKind.DYNAMIC_COLLECTION) {
            val rows = value?.arrayValue ?: emptyList()
            // The effective minimum is the larger of minRows and 1 when the field is required. For
            // example, minRows 3 with required gives 3, and minRows null with required gives 1.
            val minRows = maxOf(field.minRows ?: 0, if (field.required) 1 else 0)
            if (rows.size < minRows) {
                // Required with default minimum uses the
                // "is required." convention; explicit minRows yields
                // the schema-defined message instead.
                if (field.required && minRows == 1 && (field.minRows ?: 0) <= 1) {
                    return "${field.label} is required."
                }
                return "Add at least ${minRows} ${if (minRows == 1) "entry" else "entries"} to ${field.label}."
            }
            field.maxRows?.let { maxRows ->
                if (rows.size > maxRows) {
                    return "Add no more than $maxRows ${if (maxRows == 1) "entry" else "entries"} to ${field.label}."
                }
            }
            val itemFields = field.itemFields ?: emptyList()
            // Each row is checked against required item fields only, and a non-object row is
            // treated as an empty map. The first error gets the 1-based row prefix, e.g. "Row 2:
            // Name is required."
            for ((idx, row) in rows.withIndex()) {
                val rowDict = row.dictValue ?: emptyMap()
                for (child in itemFields) {
                    if (!child.required) continue
                    validate(child, rowDict[child.name])?.let {
                        return "Row ${idx + 1}: $it"
                    }
                }
            }
            return null
        }
        // A BoolValue of false counts as empty, so a required boolean field must be true.
        val empty = isEmpty(value)
        if (field.required && empty) return "${field.label} is required."
        if (empty) return null
        val str = value?.stringValue ?: ""
        return when (field.kind) {
            FieldKind.EMAIL -> if (!emailRegex.containsMatchIn(str)) "Enter a valid email address." else null
            FieldKind.NUMBER -> if (str.toDoubleOrNull() == null) "Enter a valid number." else null
            FieldKind.URL -> when {
                // The "://" test runs first because URI also accepts strings without a scheme,
                // such as relative paths.
                !str.contains("://") -> "Enter a valid URL (e.g. https://example.com)."
                !isValidUrl(str) -> "Enter a valid URL (e.g. https://example.com)."
                else -> null
            }
            FieldKind.TIME -> if (!timeRegex.containsMatchIn(str)) "Enter a valid time (HH:MM, 24-hour)." else null
            else -> null
        }
    }

    /**
     * Returns an empty map when every checked field passes. Values are looked up by field id, and
     * a missing entry is treated like null.
     */
    fun validate(section: WidgetSection, values: Map<String, AnyCodable?>): Map<String, String> {
        val out = mutableMapOf<String, String>()
        for (field in section.fields) {
            // When `requiresUpdate` is true, fields marked
            // `alreadySupplied: true` are skipped; only the
            // remaining fields are validated.
            if (section.requiresUpdate && field.alreadySupplied == true) continue
            val err = validate(field, values[field.id])
            if (err != null) out[field.id] = err
        }
        return out
    }

    /**
     * Strings of only whitespace count as empty, and any value kind not listed here is never
     * empty.
     */
    fun isEmpty(value: AnyCodable?): Boolean {
        return when (value) {
            null, AnyCodable.Null -> true
            is AnyCodable.StringValue -> value.value.trim().isEmpty()
            is AnyCodable.ArrayValue -> value.value.isEmpty()
            is AnyCodable.ObjectValue -> value.value.isEmpty()
            is AnyCodable.BoolValue -> !value.value
            else -> false
        }
    }
}
