/*
 * Turns the values a user entered for one widget section into a KYC submission payload. build
 * walks the section's fields in order and turns each value into field/value items according to its
 * kind. Along the way it collects side values: the optional type, the consent id and reference,
 * and the CAC submission id. The result is a BuiltPayload whose toVariable gives the map folded
 * into the mutation variables. Items with an empty value are dropped at the end, so blank fields
 * send nothing.
 */
package ng.netapps.kycinsight.engine

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import ng.netapps.kycinsight.models.AnyCodable
import ng.netapps.kycinsight.models.FieldKind
import ng.netapps.kycinsight.models.WidgetSection
import ng.netapps.kycinsight.models.WidgetStep

/**
 * Convert widget values into the KYC submission payload.
 */
object BuildSubmission {

    /**
     * One `kycPayload` item. The optional `type` is only included in the
     * dictionary form when it is set.
     */
    data class KycPayloadItem(
        val field: String,
        val value: String,
        val type: String? = null,
    ) {
        fun toDictionary(): Map<String, Any> = buildMap {
            put("field", field)
            put("value", value)
            type?.let { put("type", it) }
        }
    }

    /** Built payload ready to fold into the mutation variables. */
    data class BuiltPayload(
        val processToken: String,
        val providerId: String,
        val kycType: String,
        val levelSlug: String?,
        val optionalType: String?,
        val kycPayload: List<KycPayloadItem>,
        val consentAcceptanceId: String?,
        val consentReference: String?,
        val cacKycSubmissionId: String? = null,
    ) {
        /**
         * The four required keys are always present, while levelSlug, optionalType and the two
         * consent keys appear only when they are non-null.
         */
        fun toVariable(): Map<String, Any> = buildMap {
            put("processToken", processToken)
            put("providerId", providerId)
            put("kycType", kycType)
            put("kycPayload", kycPayload.map { it.toDictionary() })
            levelSlug?.let { put("levelSlug", it) }
            optionalType?.let { put("optionalType", it) }
            consentAcceptanceId?.let { put("consentAcceptanceId", it) }
            consentReference?.let { put("consentReference", it) }
        }
    }

    /**
     * The side values are plain variables that each field may overwrite, so when several fields
     * set the same one, the last field in section order wins.
     */
    fun build(
        processToken: String,
        step: WidgetStep,
        section: WidgetSection,
        values: Map<String, AnyCodable>,
    ): BuiltPayload {
        val payload = mutableListOf<KycPayloadItem>()
        var optionalType: String? = null
        var consentAcceptanceId: String? = null
        var consentReference: String? = null
        var cacKycSubmissionId: String? = null

        fun add(field: String, value: String) = payload.add(KycPayloadItem(field, value))

        for (field in section.fields) {
            val raw = values[field.id]
            when (field.kind) {
                FieldKind.SYS_SELECT -> {
                    // A consent reference is taken only together with an acceptance id, so a
                    // reference on its own never replaces an earlier one.
                    val sub = SysSelectTraversal.flattenSysSelect(raw?.dictValue)
                    sub.leafType?.let { optionalType = it }
                    sub.consentAcceptanceId?.let {
                        consentAcceptanceId = it
                        sub.consentReference?.let { ref -> consentReference = ref }
                    }
                    sub.cacKycSubmissionId?.let { cacKycSubmissionId = it }
                    sub.entries.forEach { (k, v) -> add(k, stringify(v)) }
                }

                FieldKind.NIN_CONSENT, FieldKind.DRIVERS_LICENSE_CONSENT,
                FieldKind.PASSPORT_CONSENT, FieldKind.CAC_CONSENT -> {
                    // A consent acceptance carries its id and reference; only these are forwarded.
                    val block = raw?.dictValue
                    // The reference is assigned with the id even when the block lacks one, so it
                    // can become null and replace a reference set by an earlier field.
                    block?.get("consentAcceptanceId")?.stringValue?.let { id ->
                        consentAcceptanceId = id
                        consentReference = block?.get("consentReference")?.stringValue
                    }
                }

                FieldKind.CAC_BUSINESS_LOOKUP -> {
                    // Forward the lookup's submission id only when the lookup is verified.
                    val cac = raw?.dictValue
                    // A missing or non-boolean verified counts as false, which leaves any earlier
                    // submission id unchanged.
                    val verified = cac?.get("verified")?.boolValue ?: false
                    if (verified) {
                        cacKycSubmissionId = cac?.get("kycSubmissionId")?.stringValue
                    }
                }

                FieldKind.FILE, FieldKind.IMAGE -> {
                    val file = raw?.dictValue
                    // A missing file or fileId yields "", and the final filter then removes the
                    // item.
                    add(field.name, file?.get("fileId")?.stringValue ?: "")
                }

                FieldKind.LOCATION -> {
                    val locationId = raw?.dictValue?.get("_id")?.stringValue
                    if (locationId != null) add(field.name, locationId)
                }

                FieldKind.DYNAMIC_COLLECTION -> {
                    val rows = raw?.arrayValue
                    // A non-array or empty array gives "" and is filtered out, while a non-empty
                    // one sends the whole raw value as JSON text.
                    val str = if (raw != null && !rows.isNullOrEmpty()) raw.toJson().toString() else ""
                    add(field.name, str)
                }

                FieldKind.LIVENESS -> {
                    // The field is bound to `selfieImage`, falling back to `fileId`, or "" when neither is present.
                    val box = raw?.dictValue
                    if (box != null) {
                        val selfie = box["selfieImage"]?.stringValue
                            ?: box["fileId"]?.stringValue
                            ?: ""
                        add(field.name, selfie)
                        // Capture frames are sent as a JSON array, only when present.
                        box["livelinessImages"]?.arrayValue?.let { frames ->
                            val names = frames.mapNotNull { it.stringValue }
                            val arr = JsonArray(names.map { JsonPrimitive(it) }).toString()
                            add("liveliness_images", arr)
                        }
                    } else {
                        add(field.name, "")
                    }
                }

                else -> {
                    // Plain field — raw scalar.
                    add(field.name, stringify(raw))
                }
            }
        }

        return BuiltPayload(
            processToken = processToken,
            providerId = section.providerId,
            kycType = section.providerType,
            levelSlug = step.slug,
            optionalType = optionalType,
            kycPayload = payload.filter { it.value.isNotEmpty() },
            consentAcceptanceId = consentAcceptanceId,
            consentReference = consentReference,
            cacKycSubmissionId = cacKycSubmissionId,
        )
    }

    private fun stringify(value: AnyCodable?): String = when (value) {
        null, is AnyCodable.Null -> ""
        is AnyCodable.StringValue -> value.value
        is AnyCodable.NumberValue -> {
            // Whole numbers print without a decimal part, so 3.0 becomes "3" while 2.5 stays
            // "2.5". Values outside Long range, such as 1e20, fail the comparison and print as
            // "1.0E20".
            if (value.value == value.value.toLong().toDouble()) value.value.toLong().toString()
            else value.value.toString()
        }
        is AnyCodable.BoolValue -> value.value.toString()
        else -> runCatching { value.toJson().toString() }.getOrDefault("")
    }
}
