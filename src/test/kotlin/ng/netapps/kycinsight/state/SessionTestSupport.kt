package ng.netapps.kycinsight.state

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import ng.netapps.kycinsight.KYCWidget
import ng.netapps.kycinsight.KYCWidgetConfig
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach

/** viewModelScope dispatches on Main, so each test gets a test dispatcher there. */
@OptIn(ExperimentalCoroutinesApi::class)
abstract class SessionTest {
    @BeforeEach fun setMain() = Dispatchers.setMain(StandardTestDispatcher())
    @AfterEach fun resetMain() = Dispatchers.resetMain()

    /** Every callback the widget receives, in order, as "name:argument". */
    val events = mutableListOf<String>()
    val widget = KYCWidget(
        onReady = { events += "ready" },
        onSubmit = { events += "submit:${it.id}" },
        onSuccess = { events += "success" },
        onError = { events += "error:$it" },
        onLevelChange = { events += "level:${it.slug}:${it.index}" },
        onLevelApproved = { events += "approved:${it.slug}" },
        onLivenessSubmitted = { events += "liveness:$it" },
    )

    fun session(config: KYCWidgetConfig) = KYCWidgetSession(config, widget)

    /** Waits until every load or submit the session has started is over. */
    suspend fun KYCWidgetSession.settle() = viewModelScope.coroutineContext.job.children.toList().joinAll()

    val KYCWidgetSession.cursor get() = currentStepIndex.value to currentSectionIndex.value
}
