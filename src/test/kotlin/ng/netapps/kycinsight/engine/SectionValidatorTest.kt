/*
 * Unit tests for SectionValidator that compare its exact messages, or null for a valid value. Most
 * calls go through check to the single-field overload, and the last test calls the section
 * overload with a map of values. Fields come from the field, sysSelect and section helpers, and
 * values from obj, arr and str. Because each assertion matches the full user-facing string, any
 * change to the validator's wording has to be copied here.
 */
package ng.netapps.kycinsight.engine

import ng.netapps.kycinsight.arr
import ng.netapps.kycinsight.models.AnyCodable
import ng.netapps.kycinsight.models.FieldKind
import ng.netapps.kycinsight.models.WidgetField
import ng.netapps.kycinsight.obj
import ng.netapps.kycinsight.str
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class SectionValidatorTest {
    /**
     * Returns null when the value passes, or else the first message the validator produces for
     * that field.
     */
    private fun check(f: WidgetField, v: AnyCodable?) = SectionValidator.validate(f, v)

    @Test
    fun `capture and verification kinds check only their result id`() {
        // A LIVENESS value that carries only fileId still fails, while one with selfieImage
        // passes, so for this kind the result it looks for is selfieImage.
        assertEquals("Please complete the photo capture.", check(field("selfie", FieldKind.LIVENESS), obj("fileId" to "f")))
        assertNull(check(field("selfie", FieldKind.LIVENESS), obj("selfieImage" to "s")))
        // An empty object counts as missing for FILE, and the message names the field by its label
        // "Doc" rather than its id.
        assertEquals("Doc is required.", check(field("doc", FieldKind.FILE, label = "Doc"), obj()))
        // An optional capture field with a null value passes without any check.
        assertNull(check(field("doc", FieldKind.IMAGE, required = false), null))
        // For NIN_CONSENT, an autoCompleted flag on its own does not satisfy the check.
        assertEquals("Please complete NIN verification.", check(field("nin", FieldKind.NIN_CONSENT), obj("autoCompleted" to true)))
        assertEquals("Please complete CAC verification.", check(field("cac", FieldKind.CAC_CONSENT), null))
        // CAC_BUSINESS_LOOKUP accepts a value that has _id.
        assertNull(check(field("cac", FieldKind.CAC_BUSINESS_LOOKUP), obj("_id" to "sub-1")))
    }

    @Test
    fun `sys-select needs a selection and its required inner fields by name`() {
        val pick = sysSelect("pick", "email" to listOf(field("mail", FieldKind.EMAIL, label = "Mail")))
        // With no selectedType the sys-select is itself missing, and it is named by its id "pick"
        // because it has no label.
        assertEquals("pick is required.", check(pick, obj("values" to obj())))
        // A selection with no matching option brings no inner fields to check, so it passes.
        assertNull(check(pick, obj("selectedType" to "other")))
        // Inner values are looked up by the inner field's id ("mail") inside values and checked
        // for format.
        assertEquals("Enter a valid email address.", check(pick, obj("selectedType" to "email", "values" to obj("mail" to "x"))))
        // With no values map at all, the required inner field is reported under its label.
        assertEquals("Mail is required.", check(pick, obj("selectedType" to "email")))
        assertNull(check(pick, obj("selectedType" to "email", "values" to obj("mail" to "a@b.co"))))
    }

    @Test
    fun `dynamic collections check row counts, then required children with a row prefix`() {
        // The itemFields are the per-row children that each row of the collection is checked
        // against.
        val rows = field("kids", FieldKind.DYNAMIC_COLLECTION, label = "Kids").copy(itemFields = listOf(field("name", label = "Name")))
        assertEquals("Kids is required.", check(rows, null))
        // With minRows 3 and one row, the count message uses the plural "entries".
        assertEquals("Add at least 3 entries to Kids.", check(rows.copy(minRows = 3), arr(obj("name" to "a"))))
        // With maxRows 1, the message switches to the singular "entry".
        assertEquals("Add no more than 1 entry to Kids.", check(rows.copy(maxRows = 1), arr(obj("name" to "a"), obj("name" to "b"))))
        // A row that is not an object is checked as if it had no children, and rows are numbered
        // from 1, so the second element is reported as "Row 2".
        assertEquals("Row 2: Name is required.", check(rows, arr(obj("name" to "a"), str("not a row"))))
    }

    @Test
    fun `plain kinds check emptiness, then format`() {
        // A checkbox set to false counts as empty when it is required.
        assertEquals("flag is required.", check(field("flag", FieldKind.CHECKBOX), AnyCodable.BoolValue(false)))
        // A string of only spaces counts as empty.
        assertEquals("name is required.", check(field("name"), str("   ")))
        // An optional field that is empty skips the format check.
        assertNull(check(field("mail", FieldKind.EMAIL, required = false), str("")))
        assertEquals("Enter a valid number.", check(field("n", FieldKind.NUMBER), str("12a")))
        // A URL with no scheme fails, and the next line shows that a space inside the host fails
        // too.
        assertEquals("Enter a valid URL (e.g. https://example.com).", check(field("u", FieldKind.URL), str("example.com")))
        assertEquals("Enter a valid URL (e.g. https://example.com).", check(field("u", FieldKind.URL), str("https://exa mple.com")))
        assertNull(check(field("u", FieldKind.URL), str("https://example.com/a")))
        // TIME needs a two-digit hour: "9:30" fails and "23:59" passes.
        assertEquals("Enter a valid time (HH:MM, 24-hour).", check(field("t", FieldKind.TIME), str("9:30")))
        assertNull(check(field("t", FieldKind.TIME), str("23:59")))
    }

    @Test
    fun `section validation keys errors by id and skips supplied fields when an update is required`() {
        val supplied = field("a").copy(alreadySupplied = true)
        // Errors are keyed by field id, and alreadySupplied alone does not exempt a field.
        assertEquals(mapOf("a" to "a is required.", "b" to "b is required."), SectionValidator.validate(section(supplied, field("b")), emptyMap()))
        // Only when requiresUpdate is set are alreadySupplied fields skipped.
        assertEquals(mapOf("b" to "b is required."), SectionValidator.validate(section(supplied, field("b"), requiresUpdate = true), emptyMap()))
    }
}
