package fi.selbenix.booklibraryui

/**
 * The host app's factory for adapters that override the library's data-binding values, given to
 * the [BookLibraryController] constructor. No member is called yet: the adapters that read it come
 * with the tab screens.
 */
interface BindingOverrideAdapterFactory
