package fi.selbenix.common.privacypolicy

/**
 * The user's privacy-policy consent, as the consent tool gives it to the analytics loggers.
 * Its members are the ones those loggers read.
 */
interface PrivacyPolicyConsentInterface
