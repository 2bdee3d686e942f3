/*
 * Holds the per-session state of a multi-step verification form as a ViewModel. It loads a schema
 * of steps and sections, seeds the field values, keeps a step and section cursor, validates and
 * submits the current section, and reports lifecycle events to an optional widget. Every load goes
 * through loadSchemaInternal, which resets all flows, normalizes the server reply, patches
 * sections submitted this session to PENDING, seeds values and picks a resume position before
 * switching to READY. The navigation methods act only in READY. submitCurrentSection snapshots the
 * cursor, mirrors composite values, validates, and takes the CAC, consent or generic route. It
 * then reloads the schema keeping the cursor and advances from the snapshot. The private sets
 * submittedSectionIds and approvedDispatchedSlugs outlive reloads and drive the done checks and
 * the one-shot level-approved callbacks.
 */
package ng.netapps.kycinsight.state

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ng.netapps.kycinsight.KYCLivenessVerdict
import ng.netapps.kycinsight.KYCWidget
import ng.netapps.kycinsight.KYCWidgetConfig
import ng.netapps.kycinsight.KYCWidgetError
import ng.netapps.kycinsight.KYCWidgetLevel
import ng.netapps.kycinsight.engine.BuildSubmission
import ng.netapps.kycinsight.engine.DynamicCollection
import ng.netapps.kycinsight.engine.SchemaNormalizer
import ng.netapps.kycinsight.engine.SectionValidator
import ng.netapps.kycinsight.engine.SysSelectTraversal
import ng.netapps.kycinsight.models.AnyCodable
import ng.netapps.kycinsight.models.DemoSchema
import ng.netapps.kycinsight.models.FieldKind
import ng.netapps.kycinsight.models.WidgetField
import ng.netapps.kycinsight.models.WidgetSchema
import ng.netapps.kycinsight.models.WidgetSection
import ng.netapps.kycinsight.models.WidgetStatus
import ng.netapps.kycinsight.models.WidgetStep
import ng.netapps.kycinsight.networking.CacAPI
import ng.netapps.kycinsight.networking.ConsentAPI
import ng.netapps.kycinsight.networking.GraphQLClient
import ng.netapps.kycinsight.networking.KycCustomerAPI
import ng.netapps.kycinsight.networking.KycSubmissionAPI
import ng.netapps.kycinsight.networking.LivenessAPI

/**
 * Per-session reactive state holder for the drop-in widget. Loads the
 * schema, tracks the step / section cursor and the field values, and
 * submits sections. The UI layer observes these flows.
 *
 * Submit-time semantics:
 *   - NIN / DL / Passport consent sections whose value carries
 *     `autoCompleted: true`, a completed BVN value, or a CAC lookup
 *     that already has a submission id are treated as completed
 *     server-side: the network submit is skipped and the schema is
 *     just refreshed.
 *   - CAC sections are finalized through [CacAPI]; consent sections
 *     through [ConsentAPI]; everything else through
 *     [KycSubmissionAPI].
 */
class KYCWidgetSession(
    val config: KYCWidgetConfig,
    /**
     * Back-reference used to dispatch lifecycle callbacks
     * (`onSubmit` / `onSuccess` / `onError` / ...) to the host.
     * Null when no widget is attached.
     */
    var widget: KYCWidget? = null,
) : ViewModel() {

    /**
     * IDLE is the starting phase and also appears briefly during a cursor-preserving refresh.
     * LOADING covers a schema fetch, and READY is the only phase in which goToSection, goBack and
     * goForward do anything. SUBMITTING lasts from a passed validation until the submit ends.
     * ERROR follows a failed load or a failed consent-mode preflight.
     */
    enum class Phase { IDLE, LOADING, READY, SUBMITTING, ERROR }

    // ── Observable state ────────────────────────────────────────────
    private val _phase = MutableStateFlow(Phase.IDLE)
    val phase: StateFlow<Phase> = _phase.asStateFlow()

    /**
     * Null from the start of each load until normalization succeeds. It stays set when only the
     * consent-mode preflight fails, so the UI can still read the steps in that case.
     */
    private val _schema = MutableStateFlow<WidgetSchema?>(null)
    val schema: StateFlow<WidgetSchema?> = _schema.asStateFlow()

    /**
     * Index into schema.steps. goToSection writes it without a bounds check, and readers use
     * getOrNull, so an out-of-range index makes currentStep and currentSection null rather than
     * throwing.
     */
    private val _currentStepIndex = MutableStateFlow(0)
    val currentStepIndex: StateFlow<Int> = _currentStepIndex.asStateFlow()

    private val _currentSectionIndex = MutableStateFlow(0)
    val currentSectionIndex: StateFlow<Int> = _currentSectionIndex.asStateFlow()

    /**
     * Keyed by field id. It also holds dynamic-collection child values under composite keys and
     * sys-select sub-field values under their own ids until the mirror passes fold them into the
     * parent entries.
     */
    private val _values = MutableStateFlow<Map<String, AnyCodable>>(emptyMap())
    val values: StateFlow<Map<String, AnyCodable>> = _values.asStateFlow()

    /**
     * Replaced wholesale by each validation. setValue removes single entries as the user edits.
     */
    private val _fieldErrors = MutableStateFlow<Map<String, String>>(emptyMap())
    val fieldErrors: StateFlow<Map<String, String>> = _fieldErrors.asStateFlow()

    /**
     * Set only by a failed submit. It is cleared at the start of each submit and each load.
     */
    private val _submissionError = MutableStateFlow<String?>(null)
    val submissionError: StateFlow<String?> = _submissionError.asStateFlow()

    private val _loadError = MutableStateFlow<String?>(null)
    val loadError: StateFlow<String?> = _loadError.asStateFlow()

    /**
     * Becomes true only in advanceAfterSuccessfulSubmit after the last section of the last step.
     * Each load resets it, and refreshSchemaPreservingCursor restores the prior value afterwards.
     */
    private val _completed = MutableStateFlow(false)
    val completed: StateFlow<Boolean> = _completed.asStateFlow()

    /** Sections submitted during this session, so they read as done
     *  even before the server reports a new status. */
    private val submittedSectionIds = mutableSetOf<String>()

    /** Levels whose level-approved callback has already been
     *  dispatched this session — used to detect (re-)transitions into
     *  the all-approved state. */
    private val approvedDispatchedSlugs = mutableSetOf<String>()

    /** Latches the first READY dispatch so the post-load
     *  approved-transition pass can mark preloaded steps as "already
     *  seen" instead of firing a backfill on every (re-)load. */
    private var didSeedApprovedSlugs = false

    // ── Convenience computed properties ─────────────────────────────

    val currentStep: WidgetStep?
        get() = _schema.value?.steps?.getOrNull(_currentStepIndex.value)

    /**
     * Null when there is no schema, or when either cursor index is out of range for the loaded
     * steps.
     */
    val currentSection: WidgetSection?
        get() {
            val step = currentStep ?: return null
            return step.sections.getOrNull(_currentSectionIndex.value)
        }

    /** GraphQL client built from [config], shared by all API calls. */
    val client: GraphQLClient = GraphQLClient(
        endpoint = config.gqlEndpoint,
        publicKey = config.publicKey,
        debug = config.debug,
    )

    /**
     * A fresh LivenessAPI is built on every call, but each one shares the session's single client.
     */
    fun makeLivenessAPI(): LivenessAPI = LivenessAPI(client)

    /**
     * Forward a liveness result to the host callback.
     */
    fun dispatchLivenessSubmitted(
        sessionToken: String,
        status: String,
        riskScore: Double?,
        failureReason: String?,
    ) {
        // Does nothing when no widget is attached. Otherwise the four arguments are bundled into
        // one verdict for the host.
        widget?.dispatchLivenessSubmitted(
            KYCLivenessVerdict(sessionToken, status, riskScore, failureReason),
        )
    }

    // ── Public API ─────────────────────────────────────────────────

    /**
     * Hits `createMerchantCustomer` and parses the wire reply into a
     * [WidgetSchema].
     */
    fun loadSchema() {
        // Forget sections submitted earlier in this session.
        submittedSectionIds.clear()
        // Returns at once; results arrive through the flows and the widget callbacks. The clear
        // above runs before the launch, so applySubmittedPatch has nothing to patch on this load.
        viewModelScope.launch {
            loadSchemaInternal()
        }
    }

    /**
     * Every flow is reset before LOADING is published, so observers never see stale values, errors
     * or completion from a previous load alongside the new phase.
     */
    private suspend fun loadSchemaInternal() {
        _schema.value = null
        _values.value = emptyMap()
        _fieldErrors.value = emptyMap()
        _submissionError.value = null
        _completed.value = false
        _phase.value = Phase.LOADING
        _loadError.value = null

        // The demo path skips the network, the submitted-section patch and the consent-mode
        // preflight, and always ends in READY.
        if (config.demoMode) {
            val demoSchema = DemoSchema.make()
            _schema.value = demoSchema
            seedInitialValues(demoSchema)
            val (step, section) = findResumePosition(demoSchema)
            _currentStepIndex.value = step
            _currentSectionIndex.value = section
            _phase.value = Phase.READY
            // The same latch serves the demo and network paths. Only the first READY of the
            // session seeds silently; every later reload, including those after a submit, fires
            // the callback for steps that newly became fully approved.
            dispatchLevelApprovalTransitions(seedOnly = !didSeedApprovedSlugs)
            didSeedApprovedSlugs = true
            // READY is published before dispatchReady, so a host that reads the phase inside the
            // callback sees READY.
            widget?.dispatchReady()
            demoSchema.steps.getOrNull(step)?.let { s ->
                widget?.dispatchLevelChange(KYCWidgetLevel(s.slug, step))
            }
            return
        }

        try {
            // The reply from createMerchantCustomer is handed to SchemaNormalizer; any
            // exception from either call lands in the catch below.
            val api = KycCustomerAPI(client)
            val customerSession = api.createMerchantCustomer(
                key = config.slug,
                vName = config.name,
                phone = config.userRef,
                levelSlug = config.levelSlug,
                vLogo = config.logo,
            )
            val rawSchema = SchemaNormalizer.normalize(customerSession)
            // The patch runs before findResumePosition. A section submitted this session but still
            // INITIALIZED on the server therefore reads as PENDING and is not picked again as the
            // resume point.
            val patched = applySubmittedPatch(rawSchema)
            _schema.value = patched
            seedInitialValues(patched)
            val (step, section) = findResumePosition(patched)
            _currentStepIndex.value = step
            _currentSectionIndex.value = section

            // Fail up front when the schema uses direct-mode providers
            // that aren't enabled for this business.
            val preflightError = runConsentModePreflight(patched)
            // The preflight runs after the schema and cursor are set. On failure the schema stays
            // visible, the phase becomes ERROR, and neither dispatchReady nor the level change is
            // sent.
            if (preflightError != null) {
                _loadError.value = preflightError
                _phase.value = Phase.ERROR
                widget?.dispatchError(KYCWidgetError.LoadFailed(preflightError))
                return
            }

            _phase.value = Phase.READY
            dispatchLevelApprovalTransitions(seedOnly = !didSeedApprovedSlugs)
            didSeedApprovedSlugs = true
            widget?.dispatchReady()
            patched.steps.getOrNull(step)?.let { s ->
                widget?.dispatchLevelChange(KYCWidgetLevel(s.slug, step))
            }
        } catch (t: Throwable) {
            // The message falls back to the exception's simple class name when the throwable
            // carries no message.
            _loadError.value = t.message ?: t.javaClass.simpleName
            _phase.value = Phase.ERROR
            widget?.dispatchError(KYCWidgetError.LoadFailed(_loadError.value ?: "Unknown error"))
        }
    }

    /**
     * Pre-flight check after the schema lands. Collects every
     * section's `providerType`; for each direct-mode type among them,
     * the type is blocked unless direct verification is allowed and
     * its consent counterpart is in `directVerificationAllowedTypes`.
     * Returns a business-actionable error message, or null when clean
     * or when `getMyConsentMode` fails.
     */
    private suspend fun runConsentModePreflight(schema: WidgetSchema): String? {
        // The set removes duplicate provider types and keeps them in first-seen order.
        val types = LinkedHashSet<String>()
        for (step in schema.steps) {
            for (section in step.sections) {
                types.add(section.providerType)
            }
        }
        // A failed getMyConsentMode returns null, so the load continues as if nothing were
        // blocked.
        val mode = try {
            ConsentAPI(client).getMyConsentMode()
        } catch (_: Throwable) {
            return null
        }
        // Fall back to the built-in mapping when the server sends none.
        val mapping = mode.directProviderCounterparts
            ?.takeIf { it.isNotEmpty() }
            ?.associate { it.directType to it.consentType }
            ?: FALLBACK_DIRECT_TO_CONSENT
        // For example, a schema with providerType values "nin" and "bvn" under the fallback
        // mapping yields the list ["nin"]; "bvn" has no mapping entry and is never checked.
        val directTypesInSchema = types.filter { it in mapping }
        if (directTypesInSchema.isEmpty()) return null
        // A direct type passes only when direct verification is allowed and the allowed list names
        // its consent counterpart. With the fallback mapping, "nin" passes only if the list
        // contains "nin_consent"; otherwise it is blocked. A direct type with no counterpart is
        // never blocked.
        val blocked = directTypesInSchema.filter { directType ->
            val consentCounterpart = mapping[directType] ?: return@filter false
            !(mode.allowDirectVerification && mode.directVerificationAllowedTypes.contains(consentCounterpart))
        }
        if (blocked.isEmpty()) return null
        // Sorting keeps the message order stable whatever the schema order. Each entry reads like
        // "nin (try nin_consent)".
        val blockedList = blocked.sorted().joinToString(", ") { dt ->
            val counterpart = mapping[dt] ?: "consent"
            "$dt (try $counterpart)"
        }
        return "This verification cannot start because the following direct-mode providers are not enabled for this business: " +
            "$blockedList. " +
            "Ask the merchant to switch to the consent counterparts, or " +
            "contact support to enable direct verification."
    }

    /**
     * When two sections share a key, the later section overwrites the earlier one. Any typed
     * values the user had are replaced by this map.
     */
    private fun seedInitialValues(schema: WidgetSchema) {
        // Warm start: seed the user values from each section's
        // `submittedValues` so the inputs render pre-populated.
        val seeded = LinkedHashMap<String, AnyCodable>()
        schema.steps.forEach { step ->
            step.sections.forEach { section ->
                section.submittedValues?.forEach { (k, v) -> seeded[k] = v }
            }
        }
        _values.value = seeded
    }

    /**
     * Re-runs [loadSchemaInternal] but preserves the user's current
     * section cursor and completion flag. Used after a successful
     * submit so the section's status updates in place without kicking
     * the user back to the resume position.
     */
    private suspend fun refreshSchemaPreservingCursor() {
        // The cursor and completion flag are saved first because loadSchemaInternal moves the
        // cursor to the resume position and clears completed.
        val savedStep = _currentStepIndex.value
        val savedSection = _currentSectionIndex.value
        val wasCompleted = _completed.value
        // loadSchemaInternal moves the phase on to LOADING and then READY or ERROR right away.
        _phase.value = Phase.IDLE
        loadSchemaInternal()
        // The saved indexes are restored without checking them against the new schema. If the
        // reload has fewer steps or sections, currentStep or currentSection reads null.
        _currentStepIndex.value = savedStep
        _currentSectionIndex.value = savedSection
        _completed.value = wasCompleted
    }

    /**
     * Walks every step and dispatches the level-approved callback the
     * first time a step's sections all read APPROVED without a pending
     * update. The [approvedDispatchedSlugs] set guarantees
     * one-shot-per-slug and clears slugs whose state has regressed.
     *
     * When [seedOnly] is true, marks currently-approved slugs as
     * "already seen" without dispatching — used on first READY after
     * load.
     */
    private fun dispatchLevelApprovalTransitions(seedOnly: Boolean = false) {
        // Does nothing when no schema is loaded.
        val schema = _schema.value ?: return
        schema.steps.forEachIndexed { stepIndex, step ->
            if (step.sections.isEmpty()) return@forEachIndexed
            val allApproved = step.sections.all { section ->
                section.status == WidgetStatus.APPROVED && !section.requiresUpdate
            }
            if (!allApproved) {
                // Removing the slug when a step stops being fully approved, for example a section
                // turning REJECTED or requiring an update, lets a later re-approval fire the
                // callback again.
                approvedDispatchedSlugs.remove(step.slug)
                return@forEachIndexed
            }
            // For example, a step that is fully approved on the first load is added silently. On
            // later reloads it is already in the set, so nothing fires. A step that only becomes
            // fully approved after a submit's reload fires once.
            if (!approvedDispatchedSlugs.contains(step.slug)) {
                approvedDispatchedSlugs.add(step.slug)
                if (!seedOnly) {
                    widget?.dispatchLevelApproved(
                        KYCWidgetLevel(step.slug, stepIndex),
                    )
                }
            }
        }
    }

    /**
     * Scans steps and then sections in order and returns the first section that is INITIALIZED,
     * REJECTED or flagged requiresUpdate; PENDING and APPROVED sections are passed over. For
     * example, step 0 fully approved and step 1 with [PENDING, REJECTED] gives (1, 1). When
     * nothing needs work, it falls back to (0, 0).
     */
    private fun findResumePosition(schema: WidgetSchema): Pair<Int, Int> {
        schema.steps.forEachIndexed { stepIdx, step ->
            step.sections.forEachIndexed { secIdx, section ->
                if (section.status == WidgetStatus.INITIALIZED ||
                    section.status == WidgetStatus.REJECTED ||
                    section.requiresUpdate
                ) {
                    return stepIdx to secIdx
                }
            }
        }
        return 0 to 0
    }

    /**
     * No bounds check is made. The level change fires only when the step index differs from the
     * previous one and that step exists in the schema.
     */
    fun goToSection(stepIndex: Int, sectionIndex: Int) {
        if (_phase.value != Phase.READY) return
        val prevStep = _currentStepIndex.value
        _currentStepIndex.value = stepIndex
        _currentSectionIndex.value = sectionIndex
        if (prevStep != stepIndex) {
            _schema.value?.steps?.getOrNull(stepIndex)?.let { step ->
                widget?.dispatchLevelChange(KYCWidgetLevel(step.slug, stepIndex))
            }
        }
    }

    /**
     * For example, at (2, 0), where step 1 has three sections, the cursor moves to (1, 2). At (0,
     * 0) nothing happens. A missing step counts as one section and gives index 0. A step with no
     * sections gives -1, which makes currentSection null.
     */
    fun goBack() {
        if (_phase.value != Phase.READY) return
        if (_currentSectionIndex.value > 0) {
            _currentSectionIndex.value = _currentSectionIndex.value - 1
        } else if (_currentStepIndex.value != 0) {
            val newStep = _currentStepIndex.value - 1
            _currentStepIndex.value = newStep
            val newSectionCount = _schema.value?.steps?.getOrNull(newStep)?.sections?.size ?: 1
            _currentSectionIndex.value = newSectionCount - 1
            // currentStep reads the step index just written, so the event names the step being
            // entered.
            currentStep?.let { step ->
                widget?.dispatchLevelChange(
                    KYCWidgetLevel(step.slug, newStep),
                )
            }
        }
    }

    /**
     * Moves one section forward, or to section 0 of the next step. It does nothing at the last
     * section of the last step, and it ignores whether the current section is done.
     */
    fun goForward() {
        if (_phase.value != Phase.READY) return
        val step = currentStep ?: return
        val sectionCount = step.sections.size
        val stepCount = _schema.value?.steps?.size ?: return
        if (_currentSectionIndex.value < sectionCount - 1) {
            _currentSectionIndex.value = _currentSectionIndex.value + 1
        } else if (_currentStepIndex.value < stepCount - 1) {
            val newStep = _currentStepIndex.value + 1
            _currentStepIndex.value = newStep
            _currentSectionIndex.value = 0
            currentStep?.let { s ->
                widget?.dispatchLevelChange(
                    KYCWidgetLevel(s.slug, newStep),
                )
            }
        }
    }

    /**
     * Uses the same conditions as goForward, so it is true exactly when goForward would move the
     * cursor in READY.
     */
    val canGoForward: Boolean
        get() {
            val step = currentStep ?: return false
            val sectionCount = step.sections.size
            val stepCount = _schema.value?.steps?.size ?: return false
            return _currentSectionIndex.value < sectionCount - 1 ||
                _currentStepIndex.value < stepCount - 1
        }

    fun setValue(fieldId: String, value: AnyCodable) {
        // update applies the change atomically on a new map, so collectors always receive a fresh
        // map instance.
        _values.update { it + (fieldId to value) }
        // Light-weight per-keystroke feedback — clear that one field's
        // error so it disappears as soon as the user starts fixing it.
        if (_fieldErrors.value[fieldId] != null) {
            _fieldErrors.update { it - fieldId }
        }
    }

    // ── Section-status helpers ─────────────────────────────────────

    fun isSectionDone(s: WidgetSection): Boolean {
        // requiresUpdate outranks every status, so even an APPROVED section reads as not done when
        // it needs an update.
        if (s.requiresUpdate) return false
        if (s.status == WidgetStatus.APPROVED) return true
        // In-flight review also counts as done, as does a section
        // submitted this session. REJECTED is excluded so a rejected
        // section isn't skipped past.
        if (s.status == WidgetStatus.PENDING) return true
        // For example, a section submitted this session that the server still reports as
        // INITIALIZED reads as done, while one the server has since marked REJECTED does not.
        return s.id in submittedSectionIds && s.status != WidgetStatus.REJECTED
    }

    /**
     * Patch the schema so a section submitted during this session
     * that the server still reports as INITIALIZED reads as PENDING.
     */
    private fun applySubmittedPatch(schema: WidgetSchema): WidgetSchema {
        // The set is empty on the first load and after every loadSchema, so the schema passes
        // through untouched.
        if (submittedSectionIds.isEmpty()) return schema
        val steps = schema.steps.map { step ->
            step.copy(
                sections = step.sections.map { s ->
                    if (
                        s.id in submittedSectionIds &&
                        s.status == WidgetStatus.INITIALIZED
                    ) {
                        // Only INITIALIZED is patched. APPROVED, REJECTED and other server
                        // statuses pass through as reported.
                        s.copy(status = WidgetStatus.PENDING)
                    } else s
                },
            )
        }
        return schema.copy(steps = steps)
    }

    /**
     * A section reads as read-only exactly when isSectionDone says it is done: approved, pending,
     * or submitted this session and not rejected.
     */
    fun isCurrentSectionReadOnly(): Boolean {
        val s = currentSection ?: return false
        return isSectionDone(s)
    }

    /** Index of the first section in the current step that isn't done,
     *  the last index when all are done, or -1 when there is none. */
    val currentStepFrontier: Int
        get() {
            // For example, sections [APPROVED, PENDING, INITIALIZED] give 2, the first not-done
            // index. All three done also gives 2, the last index.
            val step = currentStep ?: return -1
            if (step.sections.isEmpty()) return -1
            step.sections.forEachIndexed { i, s ->
                if (!isSectionDone(s)) return i
            }
            return step.sections.size - 1
        }

    /** Highest reachable step index. */
    val tierFrontier: Int
        get() {
            // Stops at the first step that has no sections, is flagged requiresUpdate, or has any
            // section not done. For example, step 0 fully done and step 1 flagged requiresUpdate
            // gives 1. If every step is done, the result is the last index.
            val schema = _schema.value ?: return -1
            if (schema.steps.isEmpty()) return -1
            schema.steps.forEachIndexed { i, s ->
                if (s.sections.isEmpty()) return i
                if (s.requiresUpdate) return i
                if (!s.sections.all { isSectionDone(it) }) return i
            }
            return schema.steps.size - 1
        }

    // ── Submit pipeline ─────────────────────────────────────────────

    private fun validateCurrentSection(): Boolean {
        // Without a current section there is nothing to check. The two mirror passes run first so
        // the validator sees the rebuilt parent values.
        val section = currentSection ?: return true
        mirrorSysSelectSubValues(section)
        mirrorDynamicCollectionValues(section)
        val errors = SectionValidator.validate(section, _values.value)
        // Replacing the whole map also drops stale errors that belonged to other sections.
        _fieldErrors.value = errors
        return errors.isEmpty()
    }

    /**
     * Child edits of a dynamic collection are stored under composite
     * keys built by `DynamicCollection.childFieldId(...)`. Before
     * validation and submission, fold those values back into each row
     * (matched by its `_rowId`) of the parent field's array value.
     */
    private fun mirrorDynamicCollectionValues(section: WidgetSection) {
        // Works on a copy and writes back only when at least one collection field held an array.
        val current = _values.value.toMutableMap()
        var changed = false
        for (field in section.fields) {
            if (field.kind != FieldKind.DYNAMIC_COLLECTION) continue
            val rowsAny = current[field.id] ?: continue
            // Fields with no stored value, or whose value is not an array, are skipped.
            val rows = rowsAny.arrayValue ?: continue
            val rebuilt = rows.map { rowAny ->
                val row = rowAny.dictValue ?: emptyMap<String, AnyCodable>()
                val mut = row.toMutableMap()
                // A row without a string _rowId is kept with its existing entries. A row that is
                // not an object becomes an empty object, because it falls back to an empty map.
                val rowId = mut["_rowId"]?.stringValue ?: return@map AnyCodable.ObjectValue(mut)
                for (child in field.itemFields.orEmpty()) {
                    val key = DynamicCollection.childFieldId(field.id, rowId, child.name)
                    // A child with no composite-key entry keeps whatever value the row already had
                    // for that child name.
                    val v = current[key] ?: continue
                    mut[child.name] = v
                }
                AnyCodable.ObjectValue(mut)
            }
            current[field.id] = AnyCodable.ArrayValue(rebuilt)
            // The flag is set even when no row actually changed, so the flow is republished for
            // any section that has an array-valued collection.
            changed = true
        }
        if (changed) _values.value = current
    }

    /**
     * Sub-field values of a sys-select are stored under their own
     * field ids while the parent field's value holds `selectedType`.
     * Walk the current section and fill every selected sys-select's
     * `values` object with those sub-values, recursing so nested
     * chains capture every leaf.
     *
     * Re-running this pass on every section submission is idempotent —
     * overwriting `values` with the same dict has no observable effect.
     */
    private fun mirrorSysSelectSubValues(section: WidgetSection) {
        // Unlike the collection pass, this one always writes the map back, even when the section
        // has no sys-select field.
        val current = _values.value.toMutableMap()
        for (parent in section.fields) {
            if (parent.kind != FieldKind.SYS_SELECT) continue
            // A parent with no stored value, or with a value that is not an object, is left
            // untouched.
            val composite = current[parent.id]?.dictValue?.toMutableMap() ?: continue
            val mirrored = mirrorOneSysSelect(parent, composite, current)
            current[parent.id] = AnyCodable.ObjectValue(mirrored)
        }
        _values.value = current
    }

    private fun mirrorOneSysSelect(
        parent: WidgetField,
        composite: MutableMap<String, AnyCodable>,
        current: Map<String, AnyCodable>,
    ): MutableMap<String, AnyCodable> {
        // The composite comes back unchanged when it has no string selectedType or no option
        // matches that provider type.
        val selectedType = composite["selectedType"]?.stringValue ?: return composite
        val option = parent.sysSelectOptions?.firstOrNull { it.providerType == selectedType }
            ?: return composite
        // Existing entries in values are kept. Sub-fields with no stored value leave any prior
        // entry in place.
        val subValues = composite["values"]?.dictValue?.toMutableMap() ?: mutableMapOf()
        for (sub in option.fields) {
            val subValue = current[sub.id]
            val subDict = subValue?.dictValue
            // Recurse for sub-fields that are themselves sys-selects so
            // nested chains store their own `selectedType` / `values`.
            if (sub.kind == FieldKind.SYS_SELECT && subDict != null) {
                // Sub-values are read by sub-field id but stored by sub-field name. For example, a
                // parent value {selectedType: "bvn"} with option field id "f1", name "number", and
                // values["f1"] = "123" becomes {selectedType: "bvn", values: {number: "123"}}.
                val nested = mirrorOneSysSelect(sub, subDict.toMutableMap(), current)
                subValues[sub.name] = AnyCodable.ObjectValue(nested)
            } else if (subValue != null) {
                subValues[sub.name] = subValue
            }
        }
        composite["values"] = AnyCodable.ObjectValue(subValues)
        return composite
    }

    /**
     * Front-door submit — kicks off the actual network call on the
     * ViewModel scope. UI calls this from button handlers and re-
     * renders via the StateFlows.
     */
    fun submitCurrentSection() {
        // Returns at once; the outcome is reported through phase, submissionError, completed and
        // the widget callbacks.
        viewModelScope.launch { submitCurrentSectionInternal() }
    }

    private suspend fun submitCurrentSectionInternal() {
        // Returns silently while a submit is in flight, or when no schema or cursor target exists,
        // leaving the phase unchanged.
        if (_phase.value == Phase.SUBMITTING) return
        val section = currentSection ?: return
        val step = currentStep ?: return
        val schema = _schema.value ?: return
        // Snapshot the cursor at submit time; advancing is computed
        // from it.
        val submittedStepIndex = _currentStepIndex.value
        val submittedSectionIndex = _currentSectionIndex.value

        // A failed validation returns before the phase changes, leaving the errors in fieldErrors
        // and the phase as it was.
        if (!validateCurrentSection()) return

        _phase.value = Phase.SUBMITTING
        _submissionError.value = null

        // The host is told about the submit before any network work, so the callback fires even
        // for submits that later fail.
        widget?.dispatchSubmit(section)

        // The demo path neither reloads nor calls any API. It marks the section submitted and
        // falls through to the shared advance at the end.
        if (config.demoMode) {
            // Demo mode: simulate success after a brief delay. The
            // demo schema is static, so no reload is needed.
            delay(400)
            submittedSectionIds.add(section.id)
        } else if (sectionIsAutoCompletedServerSide(section)) {
            // Already completed server-side; no submission needed.
            submittedSectionIds.add(section.id)
            // The skipped submit still reloads the schema, so the server's completed status shows
            // up in place.
            refreshSchemaPreservingCursor()
        } else {
            // Which fields of the built payload are set picks the route. A CAC submission id is
            // checked first, then a consent acceptance id; with neither, the generic submit is
            // used.
            val payload = BuildSubmission.build(
                processToken = schema.processToken,
                step = step,
                section = section,
                values = _values.value,
            )
            if (payload.cacKycSubmissionId != null) {
                // CAC: finalize the pending requirement.
                try {
                    val cacApi = CacAPI(client)
                    // additionalInfo always carries kycPayload as a list of dictionaries, plus
                    // optionalType only when it is non-null.
                    var additional = mapOf<String, Any?>(
                        "kycPayload" to payload.kycPayload.map { it.toDictionary() },
                    )
                    payload.optionalType?.let {
                        additional = additional + ("optionalType" to it)
                    }
                    val res = cacApi.finalizeCacRequirement(
                        processToken = payload.processToken,
                        cacKycSubmissionId = payload.cacKycSubmissionId,
                        providerId = payload.providerId,
                        levelSlug = payload.levelSlug,
                        additionalInfo = additional,
                    )
                    // The state is compared case-insensitively, so "FAILED" counts as failed. Any
                    // other state, including an unknown one, counts as success.
                    val state = res.requirementState.lowercase()
                    if (state == "failed" || state == "rejected") {
                        // The server's own message is preferred over the generic fallback.
                        _submissionError.value = res.message
                            ?: "The CAC requirement could not be completed."
                        widget?.dispatchError(
                            KYCWidgetError.SubmissionFailed(
                                _submissionError.value ?: "Unknown",
                            ),
                        )
                        // On failure the phase goes back to READY so the user can retry, and the
                        // section is not recorded as submitted.
                        _phase.value = Phase.READY
                        return
                    }
                    submittedSectionIds.add(section.id)
                    refreshSchemaPreservingCursor()
                } catch (t: Throwable) {
                    _submissionError.value = t.message ?: "Submission failed."
                    widget?.dispatchError(
                        KYCWidgetError.SubmissionFailed(
                            _submissionError.value ?: "Unknown",
                        ),
                    )
                    _phase.value = Phase.READY
                    return
                }
                // This sits outside the try, so the cursor advances only when finalization and the
                // refresh completed without throwing.
                advanceAfterSuccessfulSubmit(submittedStepIndex, submittedSectionIndex)
                return
            } else if (payload.consentAcceptanceId != null) {
                // Finalize the pending consent requirement identified
                // by `payload.consentAcceptanceId`.
                try {
                    // Mirrors the CAC route but finalizes through ConsentAPI and also passes the
                    // consent reference.
                    val consentApi = ConsentAPI(client)
                    var additional = mapOf<String, Any?>(
                        "kycPayload" to payload.kycPayload.map { it.toDictionary() },
                    )
                    payload.optionalType?.let {
                        additional = additional + ("optionalType" to it)
                    }
                    val res = consentApi.finalizeRequirement(
                        processToken = payload.processToken,
                        consentAcceptanceId = payload.consentAcceptanceId,
                        providerId = payload.providerId,
                        levelSlug = payload.levelSlug,
                        consentReference = payload.consentReference,
                        additionalInfo = additional,
                    )
                    val state = res.requirementState.lowercase()
                    if (state == "failed" || state == "rejected") {
                        _submissionError.value = res.message
                            ?: "The requirement could not be completed."
                        widget?.dispatchError(
                            KYCWidgetError.SubmissionFailed(
                                _submissionError.value ?: "Unknown",
                            ),
                        )
                        _phase.value = Phase.READY
                        return
                    }
                    submittedSectionIds.add(section.id)
                    refreshSchemaPreservingCursor()
                } catch (t: Throwable) {
                    _submissionError.value = t.message ?: "Submission failed."
                    widget?.dispatchError(
                        KYCWidgetError.SubmissionFailed(
                            _submissionError.value ?: "Unknown",
                        ),
                    )
                    _phase.value = Phase.READY
                    return
                }
                advanceAfterSuccessfulSubmit(submittedStepIndex, submittedSectionIndex)
                return
            }

            // The generic route does not inspect a requirement state; success simply means submit
            // returned without throwing.
            try {
                val api = KycSubmissionAPI(client)
                api.submit(payload)
                submittedSectionIds.add(section.id)
                // Reload the schema so section statuses reflect the
                // submission, keeping the cursor; advanceAfter-
                // SuccessfulSubmit then moves on from the snapshot.
                refreshSchemaPreservingCursor()
            } catch (t: Throwable) {
                // As in the other routes, an exception leaves the cursor in place and the section
                // unmarked.
                _submissionError.value = t.message ?: "Submission failed."
                widget?.dispatchError(
                    KYCWidgetError.SubmissionFailed(_submissionError.value ?: "Unknown"),
                )
                _phase.value = Phase.READY
                return
            }
        }

        // Reached by the demo, auto-completed and generic routes. The CAC and consent routes
        // advance on their own and return early.
        advanceAfterSuccessfulSubmit(submittedStepIndex, submittedSectionIndex)
    }

    /**
     * Decide whether the single-field section should be treated as a
     * no-op submit because the value already reports completion.
     *
     * Rules:
     *   - NIN / DL / Passport consent: the value has
     *     `autoCompleted: true`.
     *   - CAC business lookup: the value carries a non-empty
     *     `kycSubmissionId` (or `_id`).
     *   - BVN: the value is the string `"completed"`.
     *   - Sys-select resolving to `bvn` with any leaf value
     *     `"completed"`.
     */
    private fun sectionIsAutoCompletedServerSide(section: WidgetSection): Boolean {
        // Only single-field sections qualify, so any multi-field section always goes through a
        // network submit.
        if (section.fields.size != 1) return false
        val only = section.fields.first()
        val vals = _values.value
        return when (only.kind) {
            FieldKind.NIN_CONSENT,
            FieldKind.DRIVERS_LICENSE_CONSENT,
            FieldKind.PASSPORT_CONSENT,
            -> vals[only.id]?.dictValue?.get("autoCompleted")?.boolValue == true
            // kycSubmissionId is preferred and _id is the fallback. An empty string does not count
            // as a submission id.
            FieldKind.CAC_BUSINESS_LOOKUP -> {
                val cacSubId = vals[only.id]?.dictValue?.get("kycSubmissionId")?.stringValue
                    ?: vals[only.id]?.dictValue?.get("_id")?.stringValue
                !cacSubId.isNullOrEmpty()
            }
            // A BVN field counts as completed only when its stored value is itself the string
            // "completed".
            FieldKind.BVN -> vals[only.id]?.stringValue == "completed"
            FieldKind.SYS_SELECT -> {
                val selection = vals[only.id]?.dictValue ?: return false
                // resolveLeaf gives back a provider type and its values. Only a resolved type of
                // exactly "bvn" continues.
                val (leafType, leafValues) = SysSelectTraversal.resolveLeaf(selection)
                if (leafType != "bvn") return false
                val inner = leafValues ?: return false
                // Completed when any value in the leaf's values map is the string "completed".
                inner.values.any { it.stringValue == "completed" }
            }
            else -> false
        }
    }

    private fun advanceAfterSuccessfulSubmit(fromStep: Int, fromSection: Int) {
        // The phase returns to READY before any checks, unless the reload after the submit failed
        // and left it at ERROR.
        if (_phase.value != Phase.ERROR) _phase.value = Phase.READY
        // Advance relative to the cursor captured at submit time.
        val schema = _schema.value ?: return
        val currentSteps = schema.steps
        // The reloaded schema is used here. A missing step counts as one section, which makes
        // section 0 its last.
        val sectionsInStep = currentSteps.getOrNull(fromStep)?.sections?.size ?: 1
        val isLastSection = fromSection >= sectionsInStep - 1
        val isLastStep = fromStep >= currentSteps.size - 1
        // For example, with three steps where step 1 has two sections: from (1, 0) the cursor
        // moves to (1, 1); from (1, 1) it moves to (2, 0) with a level change; from the last
        // section of step 2 the session completes and dispatchSuccess fires.
        if (isLastSection && isLastStep) {
            _completed.value = true
            widget?.dispatchSuccess()
        } else if (isLastSection) {
            val newStep = fromStep + 1
            _currentStepIndex.value = newStep
            _currentSectionIndex.value = 0
            currentSteps.getOrNull(newStep)?.let { s ->
                widget?.dispatchLevelChange(KYCWidgetLevel(s.slug, newStep))
            }
        } else {
            // Stay on the current step; advance to the next section.
            _currentStepIndex.value = fromStep
            _currentSectionIndex.value = fromSection + 1
        }
    }

    /**
     * FALLBACK_DIRECT_TO_CONSENT applies only when the server mapping is null or empty. Its keys
     * must equal section providerType values exactly to match.
     */
    private companion object {
        /**
         * Fallback directType -> consentCounterpart map used when
         * `getMyConsentMode` didn't surface a per-type mapping.
         */
        val FALLBACK_DIRECT_TO_CONSENT: Map<String, String> = mapOf(
            "nin" to "nin_consent",
            "driving_license" to "drivers_license_consent",
            "international_passport" to "passport_consent",
        )
    }
}
