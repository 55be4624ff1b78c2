package fi.selbenix.booklibraryui

/**
 * What the library's screens read the host's [BindingOverrideAdapterFactory] through (from
 * Provider.bindingOverrideAdapterFactory); [hostFactory] is null when the host gave none, and the
 * library's own bindings are then used unchanged.
 */
class BindingOverrideAdapterFactoryImpl(
    val hostFactory: BindingOverrideAdapterFactory?,
) : BindingOverrideAdapterFactory
