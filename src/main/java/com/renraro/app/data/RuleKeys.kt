/*
 * Holds the built-in reminder rule keys and the default rule rows built from them.
 */
package com.renraro.app.data

object RuleKeys {
    const val EPISODE = "episode"
    const val COFFEE = "coffee"
    const val NASAL_SPRAY = "nasal_spray"
    const val MEAL = "meal"
    const val SLEEP = "sleep"
    const val EXERCISE = "exercise"

    /**
     * Six default rules. Meal has no second delay. Sleep and exercise start disabled. All others
     * are enabled and not custom.
     */
    val defaults = listOf(
        ReminderRuleEntity(EPISODE, "发作状态", 120, 240),
        ReminderRuleEntity(COFFEE, "咖啡", 60, 120),
        ReminderRuleEntity(NASAL_SPRAY, "鼻喷", 60, 120),
        ReminderRuleEntity(MEAL, "进食", 60),
        ReminderRuleEntity(SLEEP, "睡眠", 120, enabled = false),
        ReminderRuleEntity(EXERCISE, "运动", 60, enabled = false)
    )
}
