/*
 * The liveness API's handle on the session's GraphQL client; the session builds one per call.
 */
package ng.netapps.kycinsight.networking

class LivenessAPI(val client: GraphQLClient)
