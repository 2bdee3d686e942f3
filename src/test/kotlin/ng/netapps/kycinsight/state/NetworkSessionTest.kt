/*
 * Integration tests that run KYCWidgetSession in network mode against stubs/kyc_server.py, started
 * with python3 as a child process on a free local port. The whole class shares one server, started
 * in start and stopped in stop. Each test passes its own userRef ("phone"), and the warm-start and
 * level tests show that a second session with the same phone sees what the first one submitted.
 * The helpers build a config that points at /graphql on that port, then load or submit and settle,
 * so every assertion sees the session after all of its started coroutines have ended.
 */
package ng.netapps.kycinsight.state

import java.net.ServerSocket
import kotlinx.coroutines.test.runTest
import ng.netapps.kycinsight.KYCWidgetConfig
import ng.netapps.kycinsight.arr
import ng.netapps.kycinsight.obj
import ng.netapps.kycinsight.str
import ng.netapps.kycinsight.engine.DynamicCollection
import ng.netapps.kycinsight.models.WidgetStatus
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** Runs the session in network mode against stubs/kyc_server.py, started on a free port. */
class NetworkSessionTest : SessionTest() {

    /**
     * By default the port comes from binding port 0 and closing the socket at once, and it can
     * also be passed in to start a server again on a known port.
     */
    class StubServer(val port: Int = ServerSocket(0).use { it.localPort }) {
        // Stderr is merged into stdout, so the first line read below may come from either stream.
        private val process = ProcessBuilder("python3", "stubs/kyc_server.py", "--port", "$port")
            .redirectErrorStream(true).start()
        init {
            // readLine blocks until the stub prints its first line, so the constructor returns
            // only once the server reports "listening". If the process exits without output, line
            // is null and the check fails.
            val line = process.inputStream.bufferedReader().readLine()
            check(line?.contains("listening") == true) { "stub server did not start: $line" }
        }
        // Waiting after destroy ensures the process has exited before a new server is started on
        // the same port.
        fun stop() { process.destroy(); process.waitFor() }
    }

    companion object {
        /**
         * Set once per class by start before any test runs.
         */
        lateinit var server: StubServer
        @BeforeAll @JvmStatic fun start() { server = StubServer() }
        @AfterAll @JvmStatic fun stop() = server.stop()
    }

    /**
     * The key becomes the slug and, by default, the public key pk_test_key. The phone is sent as
     * userRef.
     */
    private fun network(phone: String, key: String = "acme", publicKey: String = "pk_test_$key", port: Int = server.port) =
        session(KYCWidgetConfig(publicKey, "http://127.0.0.1:$port/graphql", slug = key, name = "Acme", userRef = phone))

    private suspend fun loaded(phone: String) = network(phone).apply { loadSchema(); settle(); events.clear() }

    private suspend fun KYCWidgetSession.submit() { submitCurrentSection(); settle() }

    /**
     * The !! throws if the cursor does not point at a section.
     */
    private val KYCWidgetSession.sectionStatus get() = currentSection!!.status

    /**
     * Fills the two fields of the first section and submits them, leaving the cursor on the next
     * step.
     */
    private suspend fun submitContact(phone: String) = loaded(phone).apply {
        setValue("f_full_name", str("Ada Lovelace"))
        setValue("f_email", str("ada@example.com"))
        submit()
    }

    @Test
    fun `network load is READY on the first open section, and an unknown merchant key is a load error`() = runTest {
        val s = network("load-1")
        s.loadSchema()
        s.settle()
        assertEquals(KYCWidgetSession.Phase.READY, s.phase.value)
        assertEquals(listOf("Contact Details", "Profile", "Identity"), s.schema.value!!.steps.map { it.title })
        assertEquals(0 to 0, s.cursor)
        assertEquals(listOf("ready", "level:tier_1:0"), events)

        events.clear()
        // A valid public key with an unknown slug ends in ERROR, with the server's message in
        // loadError and a single LoadFailed event instead of ready.
        val bad = network("load-1", key = "nobody", publicKey = "pk_test_acme")
        bad.loadSchema()
        bad.settle()
        assertEquals(KYCWidgetSession.Phase.ERROR, bad.phase.value)
        assertEquals("Unknown merchant key: nobody", bad.loadError.value)
        assertEquals(listOf("error:LoadFailed(message=Unknown merchant key: nobody)"), events)
    }

    @Test
    fun `consent-mode preflight blocks a direct provider the merchant has not enabled`() = runTest {
        val s = network("direct-1", key = "direct")
        s.loadSchema()
        s.settle()
        // The phase is ERROR while the schema is set, so the schema was fetched and the preflight
        // check failed afterwards.
        assertEquals(KYCWidgetSession.Phase.ERROR, s.phase.value)
        assertNotNull(s.schema.value)
        assertTrue(s.loadError.value!!.contains("not enabled for this business: nin (try nin_consent)."))

        // A submit that succeeds but whose reload fails the preflight again keeps the load error.
        s.setValue("f_nin", str("12345678901"))
        // The submit still succeeds and its reload brings back APPROVED, but the reload fails the
        // preflight again, so the phase stays ERROR.
        s.submit()
        assertEquals(WidgetStatus.APPROVED, s.sectionStatus)
        assertEquals(KYCWidgetSession.Phase.ERROR, s.phase.value)
    }

    @Test
    fun `generic submit sends the section, reloads, marks it done and advances`() = runTest {
        // The reload after the submit supplies the APPROVED status, which isSectionDone reads, and
        // the cursor moves to (1,0).
        val s = submitContact("submit-1")
        assertEquals(KYCWidgetSession.Phase.READY, s.phase.value)
        assertEquals(WidgetStatus.APPROVED, s.schema.value!!.steps[0].sections[0].status)
        assertTrue(s.isSectionDone(s.schema.value!!.steps[0].sections[0]))
        assertEquals(1 to 0, s.cursor)
        assertNull(s.submissionError.value)
    }

    @Test
    fun `a submit the server refuses sets submissionError and stays READY`() = runTest {
        // A server of its own is used here so the shared server stays up for the other tests.
        val own = StubServer()
        val s = network("refused-1", port = own.port).apply { loadSchema(); settle() }
        own.stop()
        // The restarted server has no record of the process created during load, so the submit is
        // refused.
        val restarted = StubServer(own.port) // a fresh server knows no process
        try {
            s.setValue("f_full_name", str("Ada"))
            s.setValue("f_email", str("ada@example.com"))
            s.submit()
        } finally {
            restarted.stop()
        }
        assertTrue(s.submissionError.value!!.startsWith("Unknown process"))
        assertTrue(events.last().startsWith("error:SubmissionFailed(message=Unknown process"))
        assertEquals(KYCWidgetSession.Phase.READY, s.phase.value)
        // A refused submit leaves the cursor on (0,0) and the phase READY, with the server's
        // message in submissionError.
        assertEquals(0 to 0, s.cursor)
    }

    @Test
    fun `consent route completes and advances, and a reused acceptance id shows the server's message`() = runTest {
        val consent = obj("consentAcceptanceId" to "acc-1", "consentReference" to "ref-1")
        // Section (2,0) takes the consent result under the composite id, and success moves the
        // cursor to (2,1).
        val s = loaded("consent-1").apply { goToSection(2, 0); setValue("p_nin_consent:nin_consent", consent); submit() }
        assertEquals(WidgetStatus.APPROVED, s.schema.value!!.steps[2].sections[0].status)
        assertEquals(2 to 1, s.cursor)

        // A second user who sends the same acceptance id gets the server's message and stays on
        // (2,0).
        val other = loaded("consent-2").apply { goToSection(2, 0); setValue("p_nin_consent:nin_consent", consent); submit() }
        assertEquals("consentAcceptanceId acc-1 is already used.", other.submissionError.value)
        assertEquals(2 to 0, other.cursor)
    }

    @Test
    fun `CAC route through a sys-select completes, and a reused submission id shows the server's message`() = runTest {
        // Picks the cac_business_package option and then sets that option's result under its
        // composite id.
        fun KYCWidgetSession.chooseCac() {
            goToSection(2, 2)
            setValue("f_id_method", obj("selectedType" to "cac_business_package"))
            setValue("opt_cac:cac_business_package", obj("verified" to true, "kycSubmissionId" to "cac-1"))
        }
        // This section is the last, so approval completes the session and success is the final
        // event.
        val s = loaded("cac-1").apply { chooseCac(); submit() }
        assertEquals(WidgetStatus.APPROVED, s.sectionStatus)
        assertTrue(s.completed.value)
        assertEquals("success", events.last())

        val other = loaded("cac-2").apply { chooseCac(); submit() }
        // A reused kycSubmissionId yields the server's message while the phase stays READY.
        assertEquals("cacKycSubmissionId cac-1 is already used.", other.submissionError.value)
        assertEquals(KYCWidgetSession.Phase.READY, other.phase.value)
    }

    @Test
    fun `auto-completed sections send nothing and refresh the schema`() = runTest {
        val s = loaded("auto-1")
        // Each case pairs a section with a value the session treats as already completed.
        val cases = listOf(
            Triple(2 to 0, "p_nin_consent:nin_consent", obj("consentAcceptanceId" to "acc-auto", "autoCompleted" to true)),
            Triple(2 to 1, "p_cac:cac_business_package", obj("kycSubmissionId" to "cac-auto")),
            Triple(1 to 1, "f_bvn", str("completed")),
            Triple(2 to 2, "f_id_method", obj("selectedType" to "bvn", "values" to obj("bvn" to "completed"))),
        )
        for ((at, fieldId, value) in cases) {
            s.goToSection(at.first, at.second)
            s.setValue(fieldId, value)
            s.submit()
            // A submit can move the cursor, so the test returns to the section before it reads the
            // status.
            s.goToSection(at.first, at.second)
            // Still INITIALIZED on the server, so the reload patched it to PENDING: nothing was sent.
            assertEquals(WidgetStatus.PENDING, s.sectionStatus, fieldId)
        }
    }

    @Test
    fun `level approved fires once after a submit, not for a step approved at load`() = runTest {
        // Submitting the contact section approves tier_1, and the level-approved event fires
        // exactly once.
        submitContact("level-1")
        assertEquals(1, events.count { it == "approved:tier_1" })
        events.clear()
        // A new session for the same phone loads tier_1 as already approved and fires no approved
        // event.
        network("level-1").apply { loadSchema(); settle() }
        assertTrue(events.none { it.startsWith("approved") })
    }

    @Test
    fun `warm start seeds the values submitted before`() = runTest {
        // The second session's values are seeded from the server with what the first session
        // submitted.
        submitContact("warm-1")
        val again = loaded("warm-1")
        assertEquals(str("Ada Lovelace"), again.values.value["f_full_name"])
        assertEquals(str("ada@example.com"), again.values.value["f_email"])
    }

    @Test
    fun `collection rows and sys-select sub-values are folded into their parents and sent`() = runTest {
        val s = loaded("fold-1")
        s.goToSection(1, 4)
        // A row is identified by its _rowId, and each child value is stored under an id built by
        // DynamicCollection.childFieldId.
        s.setValue("f_dependents", arr(obj("_rowId" to "r1")))
        s.setValue(DynamicCollection.childFieldId("f_dependents", "r1", "name"), str("Ada"))
        s.submit()
        // After the submit the child value sits inside its row, and the parent's value is the rows
        // written as a JSON string.
        assertEquals(str("""[{"_rowId":"r1","name":"Ada"}]"""), s.values.value["f_dependents"])

        s.goToSection(2, 2)
        s.setValue("f_id_method", obj("selectedType" to "bvn"))
        // The selected bvn option's inner value is set under its own field id, f_opt_bvn.
        s.setValue("f_opt_bvn", str("22345678901"))
        s.submit()
        s.goToSection(2, 2)
        // The server approves only when the bvn entry came with optionalType bvn.
        assertEquals(WidgetStatus.APPROVED, s.sectionStatus)
    }
}
