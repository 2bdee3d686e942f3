/*
 * A host app's use of the widget, from the command line: build the config, attach a KYCWidget
 * whose callbacks print what they receive, load, show the schema and the current section, then set
 * the given values, submit that section and show the outcome.
 *
 *   --demo                                   run on the built-in demo schema
 *   --endpoint=URL --public-key=KEY --merchant=KEY --phone=PHONE   run against a GraphQL server
 *   fieldId=value ...                        values for the current section (JSON when it parses)
 */
package ng.netapps.kycinsight.example

import androidx.lifecycle.viewModelScope
import kotlin.system.exitProcess
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import ng.netapps.kycinsight.KYCWidget
import ng.netapps.kycinsight.KYCWidgetConfig
import ng.netapps.kycinsight.models.AnyCodable
import ng.netapps.kycinsight.state.KYCWidgetSession

fun main(args: Array<String>) {
    val options = args.filter { it.startsWith("--") }
        .associate { it.removePrefix("--").substringBefore("=") to it.substringAfter("=", "") }
    val values = args.filterNot { it.startsWith("--") }.map { it.substringBefore("=") to it.substringAfter("=", "") }

    val config = KYCWidgetConfig(
        publicKey = options["public-key"].orEmpty(),
        gqlEndpoint = options["endpoint"].orEmpty(),
        slug = options["merchant"].orEmpty(),
        name = "Example host",
        userRef = options["phone"].orEmpty(),
        demoMode = "demo" in options,
    )
    val widget = KYCWidget(
        onReady = { println("onReady") },
        onSubmit = { println("onSubmit: ${it.id}") },
        onSuccess = { println("onSuccess") },
        onError = { println("onError: $it") },
        onLevelChange = { println("onLevelChange: ${it.slug} (step ${it.index})") },
        onLevelApproved = { println("onLevelApproved: ${it.slug}") },
        onLivenessSubmitted = { println("onLivenessSubmitted: $it") },
    )
    val session = KYCWidgetSession(config, widget)
    // Loads and submits run on viewModelScope; waiting for its jobs waits for them to end.
    val settle = { runBlocking { session.viewModelScope.coroutineContext.job.children.toList().joinAll() } }

    session.loadSchema()
    settle()
    println("phase: ${session.phase.value}")
    session.loadError.value?.let { println("load error: $it") }
    session.schema.value?.steps?.forEachIndexed { i, step ->
        println("step $i ${step.slug} \"${step.title}\" ${step.status}")
        step.sections.forEachIndexed { j, s -> println("  section $i.$j ${s.id} \"${s.title}\" ${s.status}") }
    }
    val section = session.currentSection
    if (session.phase.value != KYCWidgetSession.Phase.READY || section == null) exitProcess(1)
    println("current section: ${section.id}")
    section.fields.forEach { println("  field ${it.id} ${it.kind} required=${it.required}") }

    for ((id, text) in values) {
        val value = runCatching { AnyCodable.fromJson(Json.parseToJsonElement(text)) }.getOrDefault(AnyCodable.StringValue(text))
        session.setValue(id, value)
    }
    session.submitCurrentSection()
    settle()
    println("field errors: ${session.fieldErrors.value}")
    println("submission error: ${session.submissionError.value}")
    println("cursor: step ${session.currentStepIndex.value}, section ${session.currentSectionIndex.value}")
    println("completed: ${session.completed.value}")
    exitProcess(0)
}
