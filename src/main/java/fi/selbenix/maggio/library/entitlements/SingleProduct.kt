/*
 * Value type naming one product by its id, compared by value.
 */
package fi.selbenix.maggio.library.entitlements

data class SingleProduct(val productId: String)
