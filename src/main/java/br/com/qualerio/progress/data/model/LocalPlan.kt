/*
 * Describes one purchasable offer shown on an in-app screen. By default it is a quarterly
 * subscription with a free trial, its selling points, a price text and warning lines.
 */
package br.com.qualerio.progress.data.model

import java.io.Serializable

/**
 * The type field stores an enum name as plain text: the default LocalPlanType.Plan.toString()
 * gives "Plan", and nothing stops other strings. The args and warnings defaults build new lists
 * for each instance.
 */
class LocalPlan(
    val actionId: String = "sub_trimestral_2999",
    val type: String = LocalPlanType.Plan.toString(),
    val title: String = "Plano Trimestral",
    val subTitle: String = "Teste grátis por 7 dias",
    val tag: String = "",
    val bestChoice: Boolean = true,
    val args: MutableList<PlanArgument> = mutableListOf(
        PlanArgument("Seu calendário de treinos personalizados criado pelo Personal"),
        PlanArgument("Acesso a TODOS os treinos. Sempre novos lançamentos como cardio, HIIT, Pilates, Corrida, Yoga e muitos outros"),
        PlanArgument("Receitas pré e pós-treino"),
        PlanArgument("Fale com a treinadora por chat e lives online"),
        PlanArgument("Treine pelo celular ou pelo computador"),
    ),
    val price: String = "R\$29,99",
    val period: String = "/mês",
    val priceDescription: String = "",
    val cta: String = "Experimentar Agora",
    val warnings: MutableList<String> = mutableListOf(
        "Não haverá cobranças se você cancelar antes de 7 dias.",
        "*12x de R\$14,99 por ano após o período gratuito.",
    ),
) : Serializable
