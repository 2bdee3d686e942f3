/*
 * Converts a raw customer session (levels holding providers holding fields) into the step, section
 * and field schema the UI renders, keeping source order throughout. normalize maps each level to a
 * step and each provider to a section. Each provider's fields pass through
 * normalizeProviderFields, which runs normalizeField and resolveFieldKind per field, drops or
 * synthesises fields, then reorders location fields. The normalised fields then drive both
 * extractSubmittedValues and the section's requiresUpdate decision. The only shared state is the
 * immutable lenient Json configuration used to decode nested providers.
 */
package ng.netapps.kycinsight.engine

import java.util.Locale
import kotlinx.serialization.json.Json
import ng.netapps.kycinsight.models.AnyCodable
import ng.netapps.kycinsight.models.FieldKind
import ng.netapps.kycinsight.models.RawCustomerSession
import ng.netapps.kycinsight.models.RawField
import ng.netapps.kycinsight.models.RawProvider
import ng.netapps.kycinsight.models.RequiresUpdateReason
import ng.netapps.kycinsight.models.SysSelectOption
import ng.netapps.kycinsight.models.WidgetField
import ng.netapps.kycinsight.models.WidgetOption
import ng.netapps.kycinsight.models.WidgetSchema
import ng.netapps.kycinsight.models.WidgetSection
import ng.netapps.kycinsight.models.WidgetStatus
import ng.netapps.kycinsight.models.WidgetStep

/**
 * Normaliser: turns a [RawCustomerSession] into the [WidgetSchema] the
 * journey UI renders against.
 *
 * Every field goes through the single [resolveFieldKind] switch and the
 * single [normalizeField] normaliser.
 */
object SchemaNormalizer {

    /**
     * Lenient decoder used only by tryDecodeProvider: unknown keys are skipped, and
     * coerceInputValues lets nulls or unknown enum values fall back to property defaults instead
     * of failing.
     */
    private val rawJson = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    fun normalize(raw: RawCustomerSession): WidgetSchema {
        val steps = raw.levels.map { level ->
            val sections = level.providersInfo.map { provider ->
                val fields = normalizeProviderFields(provider)
                // Takes the normalised fields rather than the raw ones, because values are keyed
                // by WidgetField.id and filtered by resolved kind.
                val submitted = extractSubmittedValues(provider, fields)
                val sectionStatus = normalizeStatus(provider.status)
                // A field counts as stamped only when alreadySupplied is exactly true; null counts
                // the same as false in both this check and the next.
                val stampedTruePresent = fields.any { it.alreadySupplied == true }
                val anyUnsuppliedRequired = fields.any { it.required && it.alreadySupplied != true }
                val isEngagedStatus =
                    sectionStatus == WidgetStatus.APPROVED || sectionStatus == WidgetStatus.PENDING
                // An APPROVED provider that has plain input fields but none of
                // them stamped supplied is treated as a server data gap, so
                // requiresUpdate is suppressed for it.
                val plainInputKinds = setOf(
                    FieldKind.TEXT, FieldKind.EMAIL, FieldKind.NUMBER, FieldKind.DATE,
                    FieldKind.DATETIME, FieldKind.TIME, FieldKind.URL, FieldKind.PASSWORD,
                    FieldKind.SELECT, FieldKind.RADIO, FieldKind.CHECKBOX, FieldKind.LOCATION,
                )
                val hasPlainTextField = fields.any { it.kind in plainInputKinds }
                val anyPlainTextStamped = fields.any {
                    it.kind in plainInputKinds && it.alreadySupplied == true
                }
                // Example: an APPROVED provider with a TEXT field left unstamped and a stamped BVN
                // field is suppressed, since BVN is not a plain input kind; if that TEXT field
                // were stamped, suppression would not apply.
                val shouldSuppressPayloadNameBug = sectionStatus == WidgetStatus.APPROVED &&
                    hasPlainTextField && !anyPlainTextStamped
                // All four conditions must hold. Example: a PENDING section with a stamped BVN
                // field and a required FILE field not stamped gives true, with reason
                // PENDING_PLACEHOLDER.
                val requires = !shouldSuppressPayloadNameBug &&
                    stampedTruePresent && anyUnsuppliedRequired && isEngagedStatus
                WidgetSection(
                    id = provider.id,
                    title = formatLabel(provider.service),
                    status = sectionStatus,
                    providerId = provider.id,
                    providerType = provider.type,
                    fields = fields,
                    submittedValues = submitted.ifEmpty { null },
                    requiresUpdate = requires,
                    updateReason = when {
                        // The reason is null whenever requiresUpdate is false, so the two fields
                        // never disagree.
                        !requires -> null
                        sectionStatus == WidgetStatus.APPROVED -> RequiresUpdateReason.REQUIREMENTS_CHANGED
                        else -> RequiresUpdateReason.PENDING_PLACEHOLDER
                    },
                )
            }
            // Step requiresUpdate = OR of its sections.
            val stepRequiresUpdate = sections.any { it.requiresUpdate }
            WidgetStep(
                id = level.levelSlug,
                title = formatLabel(level.levelName),
                slug = level.levelSlug,
                status = normalizeStatus(level.status),
                sections = sections,
                requiresUpdate = stepRequiresUpdate,
            )
        }
        // processToken is passed through untouched.
        return WidgetSchema(processToken = raw.processToken, steps = steps)
    }

    // MARK: - normaliseStatus

    /** Unknown/unset → `INITIALIZED`. */
    fun normalizeStatus(raw: String?): WidgetStatus = when (raw) {
        "approved" -> WidgetStatus.APPROVED
        "pending" -> WidgetStatus.PENDING
        "rejected", "failed" -> WidgetStatus.REJECTED
        else -> WidgetStatus.INITIALIZED
    }

    // MARK: - resolveFieldKind

    /**
     * Maps a raw inputType plus contextual cues (field name/title, provider
     * type) to the enum [FieldKind] the UI renders.
     */
    fun resolveFieldKind(field: RawField, provider: RawProvider): FieldKind {
        // Unrecognised input types become UNKNOWN rather than failing, so the caller always gets a
        // kind.
        return when (field.inputType) {
            "textInput" -> {
                val lname = field.name.lowercase()
                val ltitle = field.title.lowercase()
                // Order matters: an exact bvn name or title wins first, then any name containing
                // date. A name such as update_state therefore resolves to DATE before the location
                // test is reached. Location is tested on the name only, while email also checks
                // the title.
                when {
                    lname == "bvn" || ltitle == "bvn" -> FieldKind.BVN
                    lname.contains("date") -> FieldKind.DATE
                    lname.contains("country") || lname.contains("state") || lname.contains("lga")
                        -> FieldKind.LOCATION
                    lname.contains("email") || ltitle.contains("email") -> FieldKind.EMAIL
                    else -> FieldKind.TEXT
                }
            }
            "radio" -> FieldKind.RADIO
            "checkbox" -> FieldKind.CHECKBOX
            "select" -> FieldKind.SELECT
            "sysSelect" -> FieldKind.SYS_SELECT
            "date" -> FieldKind.DATE
            "time" -> FieldKind.TIME
            "file" -> {
                // Holds the same four types as the set in normalizeProviderFields. A field
                // resolved as LIVENESS here is what triggers the liveliness_images removal there.
                val livenessProviders = setOf(
                    "face_match_nin", "liveness_check", "inperson_nin", "inperson_score"
                )
                // A selfieImage field under any other provider type, or any other file field,
                // stays FILE.
                if (field.name == "selfieImage" && provider.type in livenessProviders) {
                    FieldKind.LIVENESS
                } else {
                    FieldKind.FILE
                }
            }
            "image" -> FieldKind.IMAGE
            "number" -> FieldKind.NUMBER
            "email" -> FieldKind.EMAIL
            "url" -> FieldKind.URL
            "__nin_consent_step__" -> FieldKind.NIN_CONSENT
            "__passport_consent_step__" -> FieldKind.PASSPORT_CONSENT
            "__drivers_license_consent_step__" -> FieldKind.DRIVERS_LICENSE_CONSENT
            "__cac_consent_step__" -> FieldKind.CAC_CONSENT
            "__cac_business_package_step__" -> FieldKind.CAC_BUSINESS_LOOKUP
            "dynamicCollection" -> FieldKind.DYNAMIC_COLLECTION
            "password" -> FieldKind.PASSWORD
            else -> FieldKind.UNKNOWN
        }
    }

    // MARK: - normaliseField

    fun normalizeField(raw: RawField, provider: RawProvider): WidgetField {
        val kind = resolveFieldKind(raw, provider)
        // Options are built only for choice kinds. Entries without a string value are dropped, and
        // the label is derived while the raw value is kept. For example, self_employed gets the
        // label Self Employed. Missing raw options stay null.
        val options = if (kind == FieldKind.SELECT || kind == FieldKind.RADIO || kind == FieldKind.CHECKBOX) {
            raw.options?.mapNotNull { opt ->
                opt.stringValue?.let { v -> WidgetOption(label = formatLabel(v), value = v) }
            }
        } else {
            null
        }
        val sysSelectOptions = if (kind == FieldKind.SYS_SELECT) {
            // Each option is decoded as a nested provider and silently dropped if decoding fails.
            // Its fields are normalised recursively with the nested provider as context, so
            // liveness and location rules apply inside it too.
            raw.options?.mapNotNull { tryDecodeProvider(it) }?.map { nested ->
                SysSelectOption(
                    id = nested.id,
                    providerType = nested.type,
                    serviceLabel = nested.shortName ?: nested.service,
                    fields = normalizeProviderFields(nested),
                )
            }
        } else {
            null
        }
        // kycType carries the enclosing provider's type, and is set only for FILE and LIVENESS
        // fields.
        val kycType = if (kind == FieldKind.FILE || kind == FieldKind.LIVENESS) provider.type else null

        val itemFields = if (kind == FieldKind.DYNAMIC_COLLECTION) {
            // Children without an id get a synthetic one from the parent id plus the child name,
            // or the index when the name is empty. For example, parent f1, unnamed child at index
            // 2 gives f1:item:2. Children are normalised recursively under the same provider.
            raw.itemFields?.mapIndexed { index, child ->
                val id = if (child.id.isEmpty()) {
                    "${raw.id}:item:${child.name.ifEmpty { index.toString() }}"
                } else {
                    child.id
                }
                normalizeField(child.copy(id = id), provider)
            }
        } else {
            null
        }
        val isDynamic = kind == FieldKind.DYNAMIC_COLLECTION

        // The label falls back to the name when the title is empty, and required treats null as
        // false. Each allow flag is false only when explicitly false; null means true. All
        // collection settings are null for non-collection kinds.
        return WidgetField(
            id = raw.id,
            name = raw.name,
            label = formatLabel(raw.title.ifEmpty { raw.name }),
            kind = kind,
            required = raw.required ?: false,
            options = options,
            kycType = kycType,
            sysSelectOptions = sysSelectOptions,
            itemFields = itemFields,
            minRows = if (isDynamic) raw.minRows else null,
            maxRows = if (isDynamic) raw.maxRows else null,
            defaultRows = if (isDynamic) raw.defaultRows else null,
            allowAdd = if (isDynamic) raw.allowAdd != false else null,
            allowDelete = if (isDynamic) raw.allowDelete != false else null,
            allowDuplicate = if (isDynamic) raw.allowDuplicate != false else null,
            allowReorder = if (isDynamic) raw.allowReorder != false else null,
            alreadySupplied = raw.alreadySupplied,
        )
    }

    /**
     * Any failure, in toJson or in decoding, yields null instead of throwing.
     */
    private fun tryDecodeProvider(value: AnyCodable): RawProvider? {
        return runCatching {
            rawJson.decodeFromJsonElement(RawProvider.serializer(), value.toJson())
        }.getOrNull()
    }

    // MARK: - normaliseProviderFields

    fun normalizeProviderFields(provider: RawProvider): List<WidgetField> {
        var fields = provider.fields.map { normalizeField(it, provider) }

        // liveliness_images is removed only when a LIVENESS field is actually present, so
        // providers without a selfieImage field keep it.
        val livenessProviders = setOf("liveness_check", "face_match_nin", "inperson_nin", "inperson_score")
        if (provider.type in livenessProviders) {
            val hasActiveLivenessStep = fields.any { it.kind == FieldKind.LIVENESS }
            if (hasActiveLivenessStep) {
                fields = fields.filter { it.name != "liveliness_images" }
            }
        }

        // Providers with no fields get one synthetic required consent or lookup field for the
        // known types below, with id built from the provider id. Other providers return an empty
        // list, and the location reorder is skipped.
        if (fields.isEmpty()) {
            val inlineStep: WidgetField? = when (provider.type) {
                "nin_consent" -> WidgetField(
                    id = "${provider.id}:nin_consent",
                    name = "nin_consent",
                    label = "NIN Verification",
                    kind = FieldKind.NIN_CONSENT,
                    required = true,
                )
                "passport_consent" -> WidgetField(
                    id = "${provider.id}:passport_consent",
                    name = "passport_consent",
                    label = "International Passport Verification",
                    kind = FieldKind.PASSPORT_CONSENT,
                    required = true,
                )
                "drivers_license_consent" -> WidgetField(
                    id = "${provider.id}:drivers_license_consent",
                    name = "drivers_license_consent",
                    label = "Driver's License Verification",
                    kind = FieldKind.DRIVERS_LICENSE_CONSENT,
                    required = true,
                )
                "cac_business_package" -> WidgetField(
                    id = "${provider.id}:cac_business_package",
                    name = "cac_business_package",
                    label = "CAC Business Verification",
                    kind = FieldKind.CAC_BUSINESS_LOOKUP,
                    required = true,
                )
                else -> null
            }
            return if (inlineStep != null) listOf(inlineStep) else emptyList()
        }
        return reorderLocationFields(fields)
    }

    // MARK: - Linear location field reorder

    /**
     * Groups location fields (country / state|region|province / lga|city) by
     * their name prefix and, within each group of two or more, reorders them
     * across the group's own slots by tier rank:
     * country=0, state|region|province=1, lga|city=2.
     */
    fun reorderLocationFields(fields: List<WidgetField>): List<WidgetField> {
        // Example: fields [name, lga, state, country] give location indices 1, 2, 3, all with
        // prefix empty. Slots 1..3 are refilled as country, state, lga, while name keeps index 0.
        val indices = fields.indices.filter { tierRank(fields[it].name) < 99 }
        // With fewer than two location fields, the input list itself is returned unchanged.
        if (indices.size < 2) return fields
        val result = fields.toMutableList()
        val groups = LinkedHashMap<String, MutableList<Int>>()
        for (idx in indices) {
            groups.getOrPut(locationPrefix(result[idx].name)) { mutableListOf() }.add(idx)
        }
        // Groups own disjoint slots, so the order groups are processed in cannot change the
        // result.
        for ((_, slots) in groups) {
            if (slots.size < 2) continue
            val sortedSlots = slots.sorted()
            // sortedBy is stable, so fields of equal tier keep their relative order.
            val sortedFields = sortedSlots.map { result[it] }.sortedBy { tierRank(it.name) }
            for (i in sortedSlots.indices) {
                result[sortedSlots[i]] = sortedFields[i]
            }
        }
        return result
    }

    /** Location tier of a field name; 99 when it is not a location field. */
    internal fun tierRank(name: String): Int {
        // Checks run country first, so a name matching several tiers takes the lowest rank.
        // Matching is substring-based anywhere in the name.
        val n = name.lowercase()
        return when {
            n.contains("country") -> 0
            n.contains("state") || n.contains("region") || n.contains("province") -> 1
            n.contains("lga") || n.contains("city") -> 2
            else -> 99
        }
    }

    /** Strips the trailing location part of a field name to get its group key. */
    fun locationPrefix(name: String): String {
        // Each pattern strips only a trailing location part, along with any underscores before it
        // and lowercase or underscore characters after it. For example, residential_state becomes
        // residential, birth_country_code becomes birth, and a bare lga becomes an empty key.
        var n = name.lowercase()
        n = n.replace(Regex("_*region[_a-z]*$"), "")
        n = n.replace(Regex("_*state[_a-z]*$"), "")
        n = n.replace(Regex("_*province[_a-z]*$"), "")
        n = n.replace(Regex("_*country[_a-z]*$"), "")
        n = n.replace(Regex("_*lga[_a-z]*$"), "")
        n = n.replace(Regex("_*city[_a-z]*$"), "")
        n = n.replace(Regex("_+$"), "")
        return n
    }

    // MARK: - Title case

    /**
     * If the string already contains whitespace, return it trimmed as-is.
     * Otherwise split on `_`/`-`/camelCase boundaries and Title-Case each word.
     */
    fun formatLabel(raw: String): String {
        // Examples: firstName becomes First Name, and date_of_birth becomes Date Of Birth.
        // BVNNumber stays BVNNumber, since only a lowercase letter followed by an uppercase letter
        // splits and only the first letter of each word is changed.
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return ""
        if (trimmed.any { it.isWhitespace() }) return trimmed
        // camelCase boundary split: lowercase-followed-by-uppercase.
        val camelSplit = trimmed.replace(Regex("([a-z])([A-Z])")) { mr ->
            "${mr.groupValues[1]} ${mr.groupValues[2]}"
        }
        // split on _ / - (and any runs of separators)
        val separated = camelSplit.replace(Regex("[_-]+"), " ")
        val words = separated.split(" ").filter { it.isNotEmpty() }
        return words.joinToString(" ") { word ->
            word.replaceFirstChar { it.uppercase(Locale.ROOT) }
        }
    }

    // MARK: - Submitted values (file/liveness/location filtered out)

    /**
     * Maps `provider.data.kycPayload` onto the provider's fields and lifts each
     * stamped value into a `fieldId → value` map, excluding file / liveness /
     * location fields.
     */
    fun extractSubmittedValues(
        provider: RawProvider,
        fields: List<WidgetField>,
    ): Map<String, AnyCodable> {
        // A missing or empty payload yields an empty map, which normalize turns into null
        // submittedValues.
        val payload = provider.data?.kycPayload ?: return emptyMap()
        if (payload.isEmpty()) return emptyMap()
        val fieldByName = fields.associateBy { it.name }
        val out = LinkedHashMap<String, AnyCodable>()
        for (entry in payload) {
            // Payload entries that match no normalised field by name are skipped, including
            // liveliness_images once it has been removed. If several fields share a name,
            // associateBy keeps the last one.
            val field = fieldByName[entry.field] ?: continue
            // Exclude file, liveness and location fields.
            if (entry.type == "file" || field.kind == FieldKind.FILE
                || field.kind == FieldKind.LIVENESS || field.kind == FieldKind.LOCATION
            ) continue
            // A null value is stored as AnyCodable.Null, so the key still marks the field as
            // submitted. A later payload entry for the same field overwrites an earlier one.
            out[field.id] = entry.value ?: AnyCodable.Null
        }
        return out
    }
}
