package fi.selbenix.maggio.library.news

/**
 * The context a purchase flow page is opened in; [value] is what the page is told as its initial
 * context, and what tells afterwards which flow a presenter began as.
 */
enum class PurchaseFlowType(val value: String) {
    PURCHASE("purchase"),
    PURCHASE_FLOW_CONTEXT_PURCHASE("purchase"),
    PURCHASE_FLOW_CONTEXT_REGISTER("register"),
    PURCHASE_FLOW_CONTEXT_SIGN_IN("sign_in"),
    PURCHASE_FLOW_CONTEXT_PAYWALL("paywall"),
}
