/*
 * Builds a fixed, three-step onboarding schema entirely in memory, with no input and no I/O.
 * make() first builds field lists, then wraps them in sections, groups the sections into steps
 * tier_1 to tier_3, and returns the steps under one WidgetSchema. Each call builds new lists, so
 * callers share no state. The fields cover text, choice, date, checkbox, upload and consent kinds.
 */
package ng.netapps.kycinsight.models

internal object DemoSchema {
    /**
     * Every id here is a literal. In each WidgetField the first two strings are identical, and in
     * each section providerId repeats the section id.
     */
    fun make(): WidgetSchema {
        // All personal fields are required except marital. terms is a single checkbox whose label
        // is the consent text itself, so it carries no options.
        val personalFields = listOf(
            WidgetField("fullName", "fullName", "Full name", FieldKind.TEXT, required = true),
            WidgetField("email", "email", "Email address", FieldKind.EMAIL, required = true),
            WidgetField("phone", "phone", "Phone number", FieldKind.TEXT, required = true),
            WidgetField("dob", "dob", "Date of birth", FieldKind.DATE, required = true),
            WidgetField(
                "gender", "gender", "Gender", FieldKind.SELECT, required = true,
                options = listOf(
                    WidgetOption("Male", "m"),
                    WidgetOption("Female", "f"),
                    WidgetOption("Prefer not to say", "x"),
                ),
            ),
            WidgetField(
                "marital", "marital", "Marital status", FieldKind.RADIO, required = false,
                options = listOf(
                    WidgetOption("Single", "single"),
                    WidgetOption("Married", "married"),
                    WidgetOption("Other", "other"),
                ),
            ),
            WidgetField(
                "terms", "terms",
                "I agree to the verification terms and consent to data processing.",
                FieldKind.CHECKBOX, required = true,
            ),
        )

        val addressFields = listOf(
            WidgetField("street", "street", "Street", FieldKind.TEXT, required = true),
            WidgetField("city", "city", "City", FieldKind.TEXT, required = true),
            WidgetField(
                "country", "country", "Country", FieldKind.SELECT, required = true,
                options = listOf(
                    WidgetOption("Nigeria", "NG"),
                    WidgetOption("Ghana", "GH"),
                    WidgetOption("Kenya", "KE"),
                    WidgetOption("South Africa", "ZA"),
                ),
            ),
        )

        // Only the upload fields set kycType, and it can differ from the field id:
        // documentFront maps to id_document, while selfie keeps selfie.
        val selfieFields = listOf(
            WidgetField(
                "selfie", "selfie", "Take a selfie", FieldKind.IMAGE, required = true,
                kycType = "selfie",
            ),
            WidgetField(
                "documentFront", "documentFront", "Document — front", FieldKind.FILE, required = true,
                kycType = "id_document",
            ),
        )

        // Tier 1 sections all start INITIALIZED. Each providerType is a separate string from the
        // section id, e.g. p_address has providerType address.
        val tier1Sections = listOf(
            WidgetSection(
                "p_personal", "Personal information", WidgetStatus.INITIALIZED,
                providerId = "p_personal", providerType = "personal_info",
                fields = personalFields,
            ),
            WidgetSection(
                "p_address", "Address", WidgetStatus.INITIALIZED,
                providerId = "p_address", providerType = "address",
                fields = addressFields,
            ),
            WidgetSection(
                "p_selfie", "Selfie + liveness", WidgetStatus.INITIALIZED,
                providerId = "p_selfie", providerType = "selfie",
                fields = selfieFields,
            ),
        )

        // Unlike the other tiers, each tier 2 section has its own status (APPROVED, PENDING and
        // REJECTED), while its parent step stays INITIALIZED. Section status and step status are
        // therefore set independently of each other.
        val tier2Sections = listOf(
            WidgetSection(
                "p_nin", "NIN consent", WidgetStatus.APPROVED,
                providerId = "p_nin", providerType = "nin_consent",
                fields = listOf(WidgetField("nin", "nin", "Verify your NIN", FieldKind.NIN_CONSENT, required = true)),
            ),
            WidgetSection(
                "p_email_verify", "Email verification", WidgetStatus.PENDING,
                providerId = "p_email_verify", providerType = "email_verification",
                fields = listOf(
                    WidgetField("verify_email", "verify_email", "Confirm your email", FieldKind.EMAIL, required = true),
                ),
            ),
            WidgetSection(
                "p_doc", "Supporting document", WidgetStatus.REJECTED,
                providerId = "p_doc", providerType = "document_upload",
                fields = listOf(
                    WidgetField(
                        "doc", "doc", "Supporting document", FieldKind.FILE, required = true,
                        kycType = "supporting_doc",
                    ),
                    WidgetField("notes", "notes", "Notes (optional)", FieldKind.TEXT, required = false),
                    WidgetField("website", "website", "Website (optional)", FieldKind.URL, required = false),
                ),
            ),
        )

        // Tier 3 holds a single section with one required checkbox.
        val tier3Sections = listOf(
            WidgetSection(
                "p_confirm", "Confirmation", WidgetStatus.INITIALIZED,
                providerId = "p_confirm", providerType = "confirm",
                fields = listOf(
                    WidgetField(
                        "confirm", "confirm", "I confirm that everything I've submitted is accurate.",
                        FieldKind.CHECKBOX, required = true,
                    ),
                ),
            ),
        )

        // Steps keep the list order tier_1, tier_2, tier_3. The third argument repeats the step
        // id, and every step is INITIALIZED whatever its sections' statuses are.
        val steps = listOf(
            WidgetStep("tier_1", "Personal details", "tier_1", WidgetStatus.INITIALIZED, tier1Sections),
            WidgetStep("tier_2", "Identity verification", "tier_2", WidgetStatus.INITIALIZED, tier2Sections),
            WidgetStep("tier_3", "Final review", "tier_3", WidgetStatus.INITIALIZED, tier3Sections),
        )

        // The process id is a fixed literal, identical on every call.
        return WidgetSchema(processToken = "demo-process-token", steps = steps)
    }
}
