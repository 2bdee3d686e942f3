/*
 * Joins collection id, row id and child name with "::", e.g. c::r1::name.
 */
package ng.netapps.kycinsight.engine

/**
 * Builds the id of a child field inside a dynamic-collection row.
 */
object DynamicCollection {

    fun childFieldId(collectionId: String, rowId: String, childName: String): String =
        "$collectionId::$rowId::$childName"
}
