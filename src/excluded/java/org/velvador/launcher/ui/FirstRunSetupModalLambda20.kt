/*
 * Captures the AI provider choice, five text values with their change callbacks, usage statistics
 * and a refresh action. On invocation it hands them, with the composer, to
 * firstRunSetupModalLambda20 and returns its result.
 */
package org.velvador.launcher.ui

import androidx.compose.runtime.Composer
import org.velvador.launcher.model.AiModelProvider
import org.velvador.launcher.service.AiUsageStats

/** Holds the captured AI settings arguments and forwards them, with the composer, to the composable body. */
class FirstRunSetupModalLambda20(
    val provider: AiModelProvider,
    val onProvider: Function1<*, *>,
    val text: String,
    val onText: Function1<*, *>,
    val text1: String,
    val onText1: Function1<*, *>,
    val text2: String,
    val onText2: Function1<*, *>,
    val text3: String,
    val onText3: Function1<*, *>,
    val text4: String,
    val onText4: Function1<*, *>,
    val stats: AiUsageStats,
    val onRefresh: Function0<*>,
    val content: Function4<*, *, *, *, *>,
    val onContent: Function1<*, *>,
    val count: Int,
    val count1: Int,
    val count2: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * The order must match the callee's parameter list exactly, because the five String and
     * Function1 pairs are interchangeable by type. Both casts throw if given other types.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? = firstRunSetupModalLambda20(
        provider, onProvider, text, onText, text1, onText1, text2, onText2,
        text3, onText3, text4, onText4, stats, onRefresh, content, onContent, count, count1,
        count2, composer as Composer, changed as Int,
    )
}
