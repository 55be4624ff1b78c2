package fi.selbenix.maggio.library.news

/**
 * The three separately downloaded parts of an article: its non-image assets, the photos its HTML
 * shows, and the remaining gallery photos.
 */
enum class NewsArticleAssetType {
    ASSETS,
    PHOTOS_REQUIRED_BY_HTML,
    GALLERY_PHOTOS,
}
