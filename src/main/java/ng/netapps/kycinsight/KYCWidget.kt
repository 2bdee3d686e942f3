/*
 * The host's side of the widget: optional callbacks the host sets, and the dispatch members the
 * session calls, each passing its event on to the matching callback. The event types it hands on
 * follow below.
 */
package ng.netapps.kycinsight

import ng.netapps.kycinsight.models.WidgetSection

class KYCWidget(
    var onReady: (() -> Unit)? = null,
    var onSubmit: ((WidgetSection) -> Unit)? = null,
    var onSuccess: (() -> Unit)? = null,
    var onError: ((KYCWidgetError) -> Unit)? = null,
    var onLevelChange: ((KYCWidgetLevel) -> Unit)? = null,
    var onLevelApproved: ((KYCWidgetLevel) -> Unit)? = null,
    var onLivenessSubmitted: ((KYCLivenessVerdict) -> Unit)? = null,
) {
    internal fun dispatchReady() { onReady?.invoke() }
    internal fun dispatchSubmit(section: WidgetSection) { onSubmit?.invoke(section) }
    internal fun dispatchSuccess() { onSuccess?.invoke() }
    internal fun dispatchError(error: KYCWidgetError) { onError?.invoke(error) }
    internal fun dispatchLevelChange(level: KYCWidgetLevel) { onLevelChange?.invoke(level) }
    internal fun dispatchLevelApproved(level: KYCWidgetLevel) { onLevelApproved?.invoke(level) }
    internal fun dispatchLivenessSubmitted(verdict: KYCLivenessVerdict) { onLivenessSubmitted?.invoke(verdict) }
}

sealed class KYCWidgetError {
    abstract val message: String

    data class LoadFailed(override val message: String) : KYCWidgetError()
    data class SubmissionFailed(override val message: String) : KYCWidgetError()
}

/** A step of the schema, by its slug and its index among the steps. */
data class KYCWidgetLevel(val slug: String, val index: Int)

data class KYCLivenessVerdict(
    val sessionToken: String,
    val status: String,
    val riskScore: Double?,
    val failureReason: String?,
)
