package ng.netapps.kycinsight.engine

import ng.netapps.kycinsight.models.AnyCodable
import ng.netapps.kycinsight.models.FieldKind
import ng.netapps.kycinsight.models.SysSelectOption
import ng.netapps.kycinsight.models.WidgetField
import ng.netapps.kycinsight.models.WidgetSection
import ng.netapps.kycinsight.models.WidgetStatus

fun field(name: String, kind: FieldKind = FieldKind.TEXT, required: Boolean = true, label: String = name) =
    WidgetField(name, name, label, kind, required)

fun section(vararg fields: WidgetField, requiresUpdate: Boolean = false) =
    WidgetSection("s1", "S", WidgetStatus.INITIALIZED, "p1", "t1", fields.toList(), requiresUpdate = requiresUpdate)

fun sysSelect(name: String, vararg options: Pair<String, List<WidgetField>>) =
    field(name, FieldKind.SYS_SELECT).copy(sysSelectOptions = options.map { (type, fs) -> SysSelectOption(type, type, type, fs) })
