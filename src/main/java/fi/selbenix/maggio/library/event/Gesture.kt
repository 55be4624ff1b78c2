package fi.selbenix.maggio.library.event

/** How the user moved to a page, as analytics events name it ("Gesture" attribute). */
enum class Gesture(val value: String) {
    TAP("tap"),
    SWIPE("swipe"),
}
