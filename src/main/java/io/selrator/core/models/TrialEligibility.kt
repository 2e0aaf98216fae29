/*
 * Whether a product's introductory offer (free trial or intro price) applies to this user.
 */
package io.selrator.core.models

/**
 * Trial eligibility of one product, merged into the paywall's packages as isEligibleForIntro.
 */
enum class TrialEligibility {
    ELIGIBLE,
    INELIGIBLE;

    fun isEligible(): Boolean = this == ELIGIBLE
}
