package ng.netapps.kycinsight

import ng.netapps.kycinsight.models.AnyCodable

/** Short builders for the AnyCodable values the tests set. */
fun str(s: String) = AnyCodable.StringValue(s)
fun obj(vararg pairs: Pair<String, Any>) = AnyCodable.ObjectValue(pairs.associate { (k, v) -> k to wrap(v) })
fun arr(vararg items: Any) = AnyCodable.ArrayValue(items.map { wrap(it) })
private fun wrap(v: Any): AnyCodable = when (v) {
    is AnyCodable -> v
    is String -> str(v)
    is Boolean -> AnyCodable.BoolValue(v)
    is Number -> AnyCodable.NumberValue(v.toDouble())
    else -> error("unsupported $v")
}
