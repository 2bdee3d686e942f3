package ng.netapps.kycinsight.engine

import kotlinx.serialization.json.Json
import ng.netapps.kycinsight.models.AnyCodable
import ng.netapps.kycinsight.models.FieldKind
import ng.netapps.kycinsight.models.RawCustomerSession
import ng.netapps.kycinsight.models.RawProvider
import ng.netapps.kycinsight.models.RequiresUpdateReason
import ng.netapps.kycinsight.models.WidgetSection
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SchemaNormalizerTest {
    private val json = Json { ignoreUnknownKeys = true }

    private fun provider(type: String, fields: String, extra: String = "") =
        json.decodeFromString(RawProvider.serializer(), """{"_id":"p1","type":"$type","service":"svc","fields":[$fields]$extra}""")

    private fun field(name: String, inputType: String = "textInput", title: String = "", more: String = "") =
        """{"_id":"$name","name":"$name","title":"$title","inputType":"$inputType"$more}"""

    private fun kinds(p: RawProvider) = SchemaNormalizer.normalizeProviderFields(p).map { it.name to it.kind }

    /** One level holding one provider, normalised, as its only section. */
    private fun section(status: String, fields: String, payload: String = "[]"): WidgetSection =
        SchemaNormalizer.normalize(
            json.decodeFromString(
                RawCustomerSession.serializer(),
                """{"processToken":"t","levels":[{"levelSlug":"l1","levelName":"level_one","providersInfo":[
                   {"_id":"p1","type":"t1","service":"svc","status":"$status","fields":[$fields],"data":{"kycPayload":$payload}}]}]}""",
            ),
        ).steps.single().sections.single()

    @Test
    fun `field kinds follow input type, then name and title cues in order`() {
        val p = provider(
            "basic",
            listOf(
                field("x", title = "BVN"), field("update_state"), field("home_state"), field("contact", title = "Your email"),
                field("misc"), field("n", "number"), field("q", "mystery"), field("c", "__cac_business_package_step__"),
            ).joinToString(","),
        )
        assertEquals(
            listOf(
                "x" to FieldKind.BVN, "update_state" to FieldKind.DATE, "home_state" to FieldKind.LOCATION,
                "contact" to FieldKind.EMAIL, "misc" to FieldKind.TEXT, "n" to FieldKind.NUMBER,
                "q" to FieldKind.UNKNOWN, "c" to FieldKind.CAC_BUSINESS_LOOKUP,
            ),
            kinds(p),
        )
    }

    @Test
    fun `labels split camel and snake case, keep spaced text, and fall back to the name`() {
        assertEquals("First Name", SchemaNormalizer.formatLabel("firstName"))
        assertEquals("Date Of Birth", SchemaNormalizer.formatLabel("date_of_birth"))
        assertEquals("BVNNumber", SchemaNormalizer.formatLabel("BVNNumber"))
        assertEquals("already spaced", SchemaNormalizer.formatLabel("  already spaced "))
        val f = SchemaNormalizer.normalizeProviderFields(provider("t", field("self_employed"))).single()
        assertEquals("Self Employed", f.label)
    }

    @Test
    fun `location fields are reordered country, state, lga within each prefix group`() {
        val p = provider("addr", listOf("name", "lga", "state", "country", "birth_state", "birth_country").joinToString(",") { field(it) })
        assertEquals(
            listOf("name", "country", "state", "lga", "birth_country", "birth_state"),
            kinds(p).map { it.first },
        )
    }

    @Test
    fun `selfieImage is liveness only under a liveness provider, which then drops liveliness_images`() {
        val fields = field("selfieImage", "file") + "," + field("liveliness_images", "file")
        assertEquals(listOf("selfieImage" to FieldKind.LIVENESS), kinds(provider("liveness_check", fields)))
        assertEquals(listOf("selfieImage" to FieldKind.FILE, "liveliness_images" to FieldKind.FILE), kinds(provider("other", fields)))
        assertEquals("liveness_check", SchemaNormalizer.normalizeProviderFields(provider("liveness_check", fields)).single().kycType)
    }

    @Test
    fun `providers without fields get one synthetic consent or lookup field, unknown types none`() {
        val consent = SchemaNormalizer.normalizeProviderFields(provider("drivers_license_consent", "")).single()
        assertEquals("p1:drivers_license_consent", consent.id)
        assertEquals(FieldKind.DRIVERS_LICENSE_CONSENT, consent.kind)
        assertTrue(consent.required)
        assertEquals(emptyList<Any>(), SchemaNormalizer.normalizeProviderFields(provider("misc", "")))
    }

    @Test
    fun `sys-select options become nested providers, collections get item ids and allow flags`() {
        val options = ""","options":["bad",{"_id":"o1","type":"bvn","service":"bvn_service","fields":[${field("bvn")}]}]"""
        val items = ""","itemFields":[{"name":"age","title":"","inputType":"number"}],"allowAdd":false"""
        val fields = SchemaNormalizer.normalizeProviderFields(
            provider("t", field("pick", "sysSelect", more = options) + "," + field("rows", "dynamicCollection", more = items)),
        )
        val option = fields[0].sysSelectOptions!!.single()
        assertEquals("bvn" to "bvn_service", option.providerType to option.serviceLabel)
        assertEquals(FieldKind.BVN, option.fields.single().kind)
        val rows = fields[1]
        assertEquals("rows:item:age", rows.itemFields!!.single().id)
        assertEquals(false to true, rows.allowAdd to rows.allowDelete)
    }

    @Test
    fun `requiresUpdate needs a stamped field, an unstamped required one and an engaged status`() {
        val stampedBvn = field("bvn", more = ""","alreadySupplied":true""")
        val requiredFile = field("doc", "file", more = ""","required":true""")
        val pending = section("pending", "$stampedBvn,$requiredFile")
        assertTrue(pending.requiresUpdate)
        assertEquals(RequiresUpdateReason.PENDING_PLACEHOLDER, pending.updateReason)

        val stampedText = field("nick", more = ""","alreadySupplied":true""")
        val approved = section("approved", "$stampedText,$requiredFile")
        assertEquals(RequiresUpdateReason.REQUIREMENTS_CHANGED, approved.updateReason)

        // Approved with a plain input never stamped is a server data gap: suppressed.
        assertFalse(section("approved", "$stampedBvn,${field("nick")},$requiredFile").requiresUpdate)
        assertFalse(section("initialized", "$stampedBvn,$requiredFile").requiresUpdate)
        assertNull(section("initialized", "$stampedBvn,$requiredFile").updateReason)
    }

    @Test
    fun `submitted values map payload by field name, skipping file, location and unknown entries`() {
        val fields = listOf(field("nick"), field("state"), field("doc", "file"), field("note")).joinToString(",")
        val payload = """[{"field":"nick","value":"Ada"},{"field":"state","value":"Lagos"},{"field":"doc","value":"f1"},
            {"field":"note","value":null},{"field":"ghost","value":"x"},{"field":"nick","value":"Ada L","type":"file"}]"""
        assertEquals(mapOf("nick" to AnyCodable.StringValue("Ada"), "note" to AnyCodable.Null), section("pending", fields, payload).submittedValues)
        assertNull(section("pending", fields).submittedValues)
        assertEquals(SchemaNormalizer.normalizeStatus("failed"), SchemaNormalizer.normalizeStatus("rejected"))
    }
}
