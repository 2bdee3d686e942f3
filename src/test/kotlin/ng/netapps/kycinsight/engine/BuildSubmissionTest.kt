package ng.netapps.kycinsight.engine

import ng.netapps.kycinsight.arr
import ng.netapps.kycinsight.models.AnyCodable
import ng.netapps.kycinsight.models.FieldKind
import ng.netapps.kycinsight.models.WidgetField
import ng.netapps.kycinsight.models.WidgetStatus
import ng.netapps.kycinsight.models.WidgetStep
import ng.netapps.kycinsight.obj
import ng.netapps.kycinsight.str
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class BuildSubmissionTest {
    private fun build(vararg fieldsAndValues: Pair<WidgetField, AnyCodable?>) =
        BuildSubmission.build(
            processToken = "tok",
            step = WidgetStep("l1", "L", "level-1", WidgetStatus.INITIALIZED, emptyList()),
            section = section(*fieldsAndValues.map { it.first }.toTypedArray()),
            values = fieldsAndValues.mapNotNull { (f, v) -> v?.let { f.id to it } }.toMap(),
        )

    private fun items(p: BuildSubmission.BuiltPayload) = p.kycPayload.map { it.field to it.value }

    @Test
    fun `plain, file, location, collection and liveness values become payload items, empty ones are dropped`() {
        val p = build(
            field("age", FieldKind.NUMBER) to AnyCodable.NumberValue(3.0),
            field("score", FieldKind.NUMBER) to AnyCodable.NumberValue(2.5),
            field("ok", FieldKind.CHECKBOX) to AnyCodable.BoolValue(true),
            field("blank") to null,
            field("doc", FieldKind.FILE) to obj("fileId" to "f1"),
            field("photo", FieldKind.IMAGE) to obj(),
            field("state", FieldKind.LOCATION) to obj("_id" to "loc-1", "name" to "Lagos"),
            field("kids", FieldKind.DYNAMIC_COLLECTION) to arr(obj("name" to "Ada", "age" to 4)),
            field("none", FieldKind.DYNAMIC_COLLECTION) to arr(),
            field("selfieImage", FieldKind.LIVENESS) to obj("fileId" to "s1", "livelinessImages" to arr("a", "b")),
        )
        assertEquals(
            listOf(
                "age" to "3", "score" to "2.5", "ok" to "true", "doc" to "f1", "state" to "loc-1",
                "kids" to """[{"name":"Ada","age":4}]""", "selfieImage" to "s1", "liveliness_images" to """["a","b"]""",
            ),
            items(p),
        )
        assertEquals(
            mapOf("processToken" to "tok", "providerId" to "p1", "kycType" to "t1", "levelSlug" to "level-1",
                "kycPayload" to p.kycPayload.map { it.toDictionary() }),
            p.toVariable(),
        )
    }

    @Test
    fun `a later consent replaces the reference, and only a verified CAC lookup gives its id`() {
        val p = build(
            field("nin", FieldKind.NIN_CONSENT) to obj("consentAcceptanceId" to "a1", "consentReference" to "r1"),
            field("dl", FieldKind.DRIVERS_LICENSE_CONSENT) to obj("consentAcceptanceId" to "a2"),
            field("cac", FieldKind.CAC_BUSINESS_LOOKUP) to obj("verified" to true, "kycSubmissionId" to "c1"),
            field("cac2", FieldKind.CAC_BUSINESS_LOOKUP) to obj("verified" to false, "kycSubmissionId" to "c2"),
        )
        assertEquals(Triple("a2", null, "c1"), Triple(p.consentAcceptanceId, p.consentReference, p.cacKycSubmissionId))
        assertEquals(emptyList<Any>(), p.kycPayload)
        assertEquals(setOf("processToken", "providerId", "kycType", "kycPayload", "levelSlug", "consentAcceptanceId"), p.toVariable().keys)
    }

    @Test
    fun `a nested sys-select chain sends its leaf type, every entry and its side values`() {
        val value = obj(
            "selectedType" to "identity",
            "values" to obj(
                "note" to "hi",
                "inner" to obj(
                    "selectedType" to "nin_consent",
                    "values" to obj("consent" to obj("consentAcceptanceId" to "a9", "consentReference" to "r9"), "nin" to "123"),
                ),
            ),
        )
        val p = build(sysSelect("pick") to value)
        assertEquals("nin_consent", p.optionalType)
        assertEquals(listOf("note", "consent", "nin"), items(p).map { it.first })
        assertEquals("a9" to "r9", p.consentAcceptanceId to p.consentReference)
        val cac = SysSelectTraversal.flattenSysSelect(obj("selectedType" to "cac", "values" to obj("c" to obj("verified" to true, "kycSubmissionId" to "k1"))).value)
        assertEquals("k1", cac.cacKycSubmissionId)
        assertNull(SysSelectTraversal.flattenSysSelect(null).leafType)
    }
}
