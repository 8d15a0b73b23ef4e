/*
 * Describes an in-app offer screen whose properties all have defaults, so a no-argument
 * construction gives a complete screen with one default plan.
 */
package br.com.qualerio.progress.data.model

import java.io.Serializable

/**
 * Default arguments are evaluated on every call, so each instance gets its own plans list.
 */
class LocalInappScreen(
    val id: String = DEFAULT_ID,
    val version: Int = 0,
    val title: String = "Oferta exclusiva",
    val subTitle: String = "Teste Grátis por 7 dias",
    val useTermsUrl: String = "https://blog.fitapp.example/termos-e-condicoes-de-uso",
    val privacyUrl: String = "https://blog.fitapp.example/politica-de-privacidade/",
    val imageUrl: String = "https://images.fitapp.example/images/female_1.png",
    val plans: MutableList<LocalPlan> = mutableListOf(
        LocalPlan(),
    ),
) : Serializable {

    companion object {
        /**
         * This is the id used when none is passed; this class never reads RETRY_ID.
         */
        const val DEFAULT_ID = "default"
        const val RETRY_ID = "retry"
    }
}
