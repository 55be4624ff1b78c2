package fi.selbenix.maggio.library.io.model

/** An issue's in-app products: the editions catalogue's own class, which parses them. */
typealias IapProducts = fi.selbenix.editions.internal.model.IapProducts
