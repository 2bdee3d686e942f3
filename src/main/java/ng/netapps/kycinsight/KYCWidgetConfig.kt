/*
 * The settings a host app gives the widget: the merchant's public key and GraphQL endpoint, the
 * merchant key (slug), the user's reference (phone), and whether to run on the built-in demo
 * schema instead of the network.
 */
package ng.netapps.kycinsight

data class KYCWidgetConfig(
    val publicKey: String,
    val gqlEndpoint: String,
    val slug: String,
    val name: String,
    val userRef: String,
    val levelSlug: String? = null,
    val logo: String? = null,
    val demoMode: Boolean = false,
    val debug: Boolean = false,
)
