/*
 * Tests for KYCWidgetSession in demo mode. A config with demoMode true and empty endpoint, slug,
 * name and user reference still loads a three-tier schema. The inherited events list records every
 * widget callback in order, and cursor reads the session's position as a (step, section) pair. The
 * loaded helper loads the schema, waits for the load to finish, and then clears events, so each
 * test asserts only the callbacks its own calls cause.
 */
package ng.netapps.kycinsight.state

import kotlinx.coroutines.test.runTest
import ng.netapps.kycinsight.KYCWidgetConfig
import ng.netapps.kycinsight.obj
import ng.netapps.kycinsight.str
import ng.netapps.kycinsight.models.AnyCodable
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DemoSessionTest : SessionTest() {
    private val demo = session(KYCWidgetConfig("pk", "", slug = "", name = "", userRef = "", demoMode = true))

    /**
     * settle has to run before the clear, or the ready and level events from the load could land
     * after it and show up in the test's assertions.
     */
    private suspend fun loaded() = demo.apply { loadSchema(); settle(); events.clear() }

    @Test
    fun `demo load reaches READY on the first section that needs work`() = runTest {
        demo.loadSchema()
        demo.settle()
        assertEquals(KYCWidgetSession.Phase.READY, demo.phase.value)
        assertEquals(listOf("tier_1", "tier_2", "tier_3"), demo.schema.value!!.steps.map { it.slug })
        assertEquals(0 to 0, demo.cursor)
        // ready fires before the first level change, and level events have the form slug:index.
        assertEquals(listOf("ready", "level:tier_1:0"), events)
    }

    @Test
    fun `navigation moves the cursor and reports step changes`() = runTest {
        val s = loaded()
        // Three moves forward from (0,0) reach (1,0), so tier_1 holds sections 0 to 2, and
        // crossing into tier_2 fires its level event.
        repeat(3) { s.goForward() }
        assertEquals(1 to 0, s.cursor)
        s.goBack()
        assertEquals(0 to 2, s.cursor)
        s.goToSection(2, 0)
        // Section (2,0) is the last one, so goForward there leaves the cursor where it is.
        assertFalse(s.canGoForward)
        s.goForward()
        assertEquals(2 to 0, s.cursor)
        s.goToSection(2, 0)
        // Jumping to the section already current fires no second level event, so only three step
        // changes are recorded.
        assertEquals(listOf("level:tier_2:1", "level:tier_1:0", "level:tier_3:2"), events)
    }

    @Test
    fun `submit with an empty required field or a bad email fills fieldErrors and sends nothing`() = runTest {
        val s = loaded()
        s.setValue("email", str("not-an-email"))
        // Validation fails before anything is sent: no submit event fires and the phase stays
        // READY.
        s.submitCurrentSection()
        s.settle()
        assertEquals("Full name is required.", s.fieldErrors.value["fullName"])
        assertEquals("Enter a valid email address.", s.fieldErrors.value["email"])
        assertEquals(KYCWidgetSession.Phase.READY, s.phase.value)
        assertEquals(emptyList<String>(), events)
        // Setting a value clears only that field's error, and the others remain until the next
        // submit.
        s.setValue("email", str("ada@example.com"))
        assertFalse("email" in s.fieldErrors.value)
        assertTrue("fullName" in s.fieldErrors.value)
    }

    @Test
    fun `demo submit marks the section done, advances, and completes on the last section`() = runTest {
        val s = loaded()
        // Section (0,2) requires the selfie and documentFront captures, each set to a value with a
        // fileId.
        s.goToSection(0, 2)
        s.setValue("selfie", obj("fileId" to "file-1"))
        s.setValue("documentFront", obj("fileId" to "file-2"))
        s.submitCurrentSection()
        s.submitCurrentSection() // a second tap while the first submit runs is ignored
        s.settle()
        // After the submit the section counts as done and the cursor moves on to the next step.
        assertTrue(s.isSectionDone(s.schema.value!!.steps[0].sections[2]))
        assertEquals(1 to 0, s.cursor)
        s.goToSection(2, 0)
        s.setValue("confirm", AnyCodable.BoolValue(true))
        s.submitCurrentSection()
        s.settle()
        // Submitting the last section fires success after its submit event and sets completed, and
        // the single submit:p_selfie shows the second tap was dropped.
        assertTrue(s.completed.value)
        assertEquals(
            listOf("submit:p_selfie", "level:tier_2:1", "level:tier_3:2", "submit:p_confirm", "success"),
            events,
        )
    }

    @Test
    fun `status helpers read approved and pending as done, rejected as open`() = runTest {
        val s = loaded()
        // The demo status data puts the first open tier at 0.
        assertEquals(0, s.tierFrontier)
        s.goToSection(1, 0)
        // Section (1,0) has a status that is read as done, so it cannot be edited.
        assertTrue(s.isCurrentSectionReadOnly())
        // Tier_2's frontier is 2, which matches section (1,2) being editable below.
        assertEquals(2, s.currentStepFrontier)
        s.goToSection(1, 2)
        assertFalse(s.isCurrentSectionReadOnly())
    }

    @Test
    fun `a liveness result reaches the host`() {
        // The call is not suspend, so no settle is needed before the verdict, built from the four
        // arguments, reaches onLivenessSubmitted.
        demo.dispatchLivenessSubmitted("tok", "passed", 0.1, null)
        assertEquals(listOf("liveness:KYCLivenessVerdict(sessionToken=tok, status=passed, riskScore=0.1, failureReason=null)"), events)
    }
}
