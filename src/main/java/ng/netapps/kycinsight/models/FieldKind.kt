/*
 * Lists every field kind a widget schema may declare and maps each constant to the string that
 * kotlinx.serialization reads and writes, e.g. NIN_CONSENT as ninConsent.
 */
package ng.netapps.kycinsight.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class FieldKind {
    @SerialName("text")     TEXT,
    @SerialName("email")    EMAIL,
    @SerialName("number")   NUMBER,
    @SerialName("date")     DATE,
    @SerialName("datetime") DATETIME,
    @SerialName("time")     TIME,
    @SerialName("url")      URL,
    @SerialName("password") PASSWORD,
    @SerialName("select")   SELECT,
    @SerialName("checkbox") CHECKBOX,
    @SerialName("radio")    RADIO,
    @SerialName("file")      FILE,
    @SerialName("image")     IMAGE,
    @SerialName("sysSelect") SYS_SELECT,
    @SerialName("bvn")       BVN,
    /**
     * The consent and lookup kinds use camelCase serial names, unlike the single-word basic kinds
     * above.
     */
    @SerialName("ninConsent")               NIN_CONSENT,
    @SerialName("driversLicenseConsent")    DRIVERS_LICENSE_CONSENT,
    @SerialName("passportConsent")          PASSPORT_CONSENT,
    @SerialName("cacConsent")               CAC_CONSENT,
    @SerialName("cacBusinessLookup")        CAC_BUSINESS_LOOKUP,
    @SerialName("liveness")                 LIVENESS,
    @SerialName("location")                 LOCATION,
    @SerialName("dynamicCollection")        DYNAMIC_COLLECTION,
    /**
     * UNKNOWN only matches the literal string unknown. Any other unlisted string maps to it only
     * if the decoder is configured to do so, because this enum does nothing to that effect.
     */
    @SerialName("unknown")  UNKNOWN;
}
