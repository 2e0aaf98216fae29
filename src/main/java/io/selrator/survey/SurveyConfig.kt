/*
 * A survey definition as the server sends it: pages of questions with their choices and logic
 * rules, plus how the survey is displayed. Field names follow the server's JSON.
 */
@file:Suppress("PropertyName")

package io.selrator.survey

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** A survey and its pages. */
@Serializable
data class SurveyConfig(
    val id: String,
    val name: String = "",
    val description: String? = null,
    val type: String = "",
    val settings: Map<String, JsonElement> = emptyMap(),
    val pages: List<SurveyPage> = emptyList(),
    val mobile_display: SurveyMobileDisplay? = null
)

/** One page of questions. */
@Serializable
data class SurveyPage(
    val id: String,
    val title: String? = null,
    val description: String? = null,
    val page_order: Int = 0,
    val settings: Map<String, JsonElement> = emptyMap(),
    val questions: List<SurveyQuestion> = emptyList()
)

/** A question with its choices and the rules that follow its answer. */
@Serializable
data class SurveyQuestion(
    val id: String,
    val type: String = "",
    val text: String = "",
    val description: String? = null,
    val is_required: Boolean = false,
    val question_order: Int = 0,
    val config: Map<String, JsonElement> = emptyMap(),
    val settings: Map<String, JsonElement> = emptyMap(),
    val choices: List<SurveyChoice> = emptyList(),
    val logic_rules: List<SurveyLogicRule> = emptyList()
)

/** A choice offered by a question. */
@Serializable
data class SurveyChoice(
    val id: String,
    val label: String = "",
    val value: String? = null,
    val is_other: Boolean = false,
    val choice_order: Int = 0
)

/** Where to go when a question's answer meets [condition]. */
@Serializable
data class SurveyLogicRule(
    val id: String,
    val condition: Map<String, JsonElement> = emptyMap(),
    val action_type: String = "",
    val target_id: String? = null,
    val rule_order: Int = 0
)

/** How the survey is presented and whether it may be left with back. */
@Serializable
data class SurveyMobileDisplay(
    val displayStyle: String? = null,
    val allowScrolling: Boolean? = null,
    val interceptBackButton: Boolean? = null,
    val accessControl: String? = null,
    val safeAreaInsets: Boolean? = null,
    val sheetConfig: SheetConfig? = null,
    val popupConfig: PopupConfig? = null,
    val drawerConfig: DrawerConfig? = null
)

/** Bottom sheet size and corners. */
@Serializable
data class SheetConfig(val heightPercent: Double? = null, val cornerRadius: Double? = null)

/** Popup size and corners. */
@Serializable
data class PopupConfig(
    val widthPercent: Double? = null,
    val heightPercent: Double? = null,
    val cornerRadius: Double? = null
)

/** Side drawer width and corners. */
@Serializable
data class DrawerConfig(val widthPercent: Double? = null, val cornerRadius: Double? = null)
