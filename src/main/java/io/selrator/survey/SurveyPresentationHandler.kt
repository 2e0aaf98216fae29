/*
 * Callbacks an app hands over when it presents a survey.
 */
package io.selrator.survey

/**
 * Called with the submitted answers, and when the survey is dismissed.
 */
class SurveyPresentationHandler(
    val onSubmit: ((List<SurveyAnswer>) -> Unit)? = null,
    val onDismiss: (() -> Unit)? = null
)
