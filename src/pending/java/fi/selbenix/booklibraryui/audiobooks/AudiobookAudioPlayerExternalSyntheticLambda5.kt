/*
 * An rxjava Function. Its stored function is cast according to the id, which here comes second in
 * the constructor. Id 0 needs an AudiobookAudioPlayerExternalSyntheticLambda4 for
 * stateUpdate$lambda$10. Any other id needs a PolymorphicSerializerExternalSyntheticLambda1 for
 * getListItemsObservable. The argument passes through uncast.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.maggio.library.bookshelflist.ListAPINetworking
import fi.selbenix.rxjava.functions.Function
import kotlinx.serialization.PolymorphicSerializerExternalSyntheticLambda1

// Shared lambda holder: the class id selects which target is invoked.
class AudiobookAudioPlayerExternalSyntheticLambda5(
    @JvmField val function: Function1<*, *>,
    @JvmField val classId: Int
) : Function<Any?, Any?> {
    override fun apply(obj: Any?): Any? {
        return when (classId) {
            0 -> AudiobookAudioPlayer.`stateUpdate$lambda$10`(
                function as AudiobookAudioPlayerExternalSyntheticLambda4,
                obj
            )
            else -> ListAPINetworking.`getListItemsObservable$lambda$14$lambda$12`(
                function as PolymorphicSerializerExternalSyntheticLambda1,
                obj
            )
        }
    }
}
