/*
 * Builds the grouped category listing for the book library from a composition model plus appconfig
 * extra categories, and publishes each result through a BehaviorSubject exposed as a
 * CurrentValueObservable. Each appContentUpdated signal fetches the CompositionProvider and, when
 * extraCategoriesFromComposition is set, its categories composition. combineLatest pairs that with
 * the latest appconfig, so a change on either side rebuilds the listing in update(), which also
 * keeps the model for categoriesForBook. Nothing is emitted until both sides have produced a
 * value.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.feed.CompositionModel
import fi.selbenix.booklibraryui.feed.CompositionProvider
import fi.selbenix.common.Guid
import fi.selbenix.common.Optional
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.functions.BiFunction
import fi.selbenix.rxjava.subjects.BehaviorSubject

import java.util.SortedMap
import java.util.TreeMap

internal class BookLibraryCategories(
    extraCategoriesFromComposition: Boolean,
    private val compositionProvider: ProviderSingleWrapper<CompositionProvider>,
    appContentUpdated: Observable<Unit>
) {
    private val booksInCategoriesSubject: BehaviorSubject<BooksInCategories>
    val booksInCategories: CurrentValueObservable<BooksInCategories>
    /**
     * Last non-null model passed to update(); categoriesForBook reads it and returns null while it
     * is unset.
     */
    private var categoryCompositionModel: CompositionModel? = null

    init {
        // Created before subscribing: a first emission can arrive during subscribe().
        booksInCategoriesSubject = BehaviorSubject.create()
        booksInCategories = CurrentValueObservable<BooksInCategories>(booksInCategoriesSubject)
        val optionalAppconfig = Provider.bookLibraryAppconfig.observable
        // When extraCategoriesFromComposition is false this emits an empty Optional instead of a
        // model, which update() turns into an empty listing.
        val optionalComposition = appContentUpdated
            .flatMap {
                compositionProvider.single.toObservable()
            }
            .flatMap {
                if (extraCategoriesFromComposition) {
                    it.categoriesComposition().map {
                        Optional(it)
                    }.toObservable()
                } else Single.just(Optional(null as CompositionModel?)).toObservable()
            }.distinctUntilChanged()

        // A missing appconfig or missing extraCategories list gives an empty list, so the pair
        // still reaches update().
        val combined =
            Observable.combineLatest(
                optionalAppconfig,
                optionalComposition,
                BiFunction { appconfig: Optional<BookLibraryAppconfig>, model: Optional<CompositionModel> ->
                    val extraCategories = appconfig.value?.extraCategories ?: emptyList<BookLibraryAppconfig.Category>()
                    Pair(
                        model,
                        extraCategories
                    )
                })

        ignoreDisposable(
            combined.subscribeBy(
                onNext = { (optionalCompositionModel, categories) ->
                    update(optionalCompositionModel.value, categories)
                }
            )
        )

    }

    /**
     * The result maps group title to (display name → description); inner LinkedHashMaps keep
     * member order, while the TreeMap sorts groups by title, putting "" first.
     */
    private fun booksInCategoriesFromComposition(
        model: CompositionModel,
        extraCategories: List<BookLibraryAppconfig.Category>
    ): BooksInCategories {
        val categoryToGroupAndCategoryDescription =
            LinkedHashMap<String, MutableMap<String, CategoryDescription>>()

        val categoryGroup = ""
        val composition = model.composition
        // When any member has a group title, members without one are left out
        val hasGroups = composition.members.any { !it.groupTitle.isNullOrBlank() }

        // Check for categories from composition's book lists
        for (member in composition.members) {
            val name = member.bookListName ?: continue

            val bookList =
                model.bookLists.find { entry ->
                    entry.name == name
                } ?: continue

            val categoryDisplayName = bookList.displayName ?: bookList.name
            val categoryName = bookList.name
            // Composition categories take the list name prefixed with an underscore as the third
            // value, whereas extra categories pass their name unchanged.
            val categoryDescription =
                CategoryDescription(categoryDisplayName, categoryName, "_$categoryName")

            val group = member.groupTitle
            // Example: with members A (group "Fiction") and B (no group), only A is kept, under
            // "Fiction".
            if (hasGroups && member.groupTitle.isNullOrBlank()) continue

            val groupName = group ?: categoryGroup
            val categories = getOrPutCategories(categoryToGroupAndCategoryDescription, groupName)
            // A later member with the same display name in the same group replaces the earlier
            // description but keeps its original position.
            categories[categoryDisplayName] = categoryDescription
        }

        // Append extra categories to first composition group or default group
        if (!hasGroups) {
            val group = categoryToGroupAndCategoryDescription.keys.firstOrNull() ?: categoryGroup
            val categories = getOrPutCategories(categoryToGroupAndCategoryDescription, group)
            for (category in extraCategories) {
                categories[category.displayName] =
                    CategoryDescription(category.displayName, category.name, category.name)
            }
        }

        val map: SortedMap<String, Map<String, CategoryDescription>> =
            TreeMap<String, Map<String, CategoryDescription>>(
                categoryToGroupAndCategoryDescription
            )
        return BooksInCategories(map)
    }

    private fun getOrPutCategories(
        categoryToGroupAndCategoryDescription: MutableMap<String, MutableMap<String, CategoryDescription>>,
        categoryGroup: String
    ): MutableMap<String, CategoryDescription> {
        return categoryToGroupAndCategoryDescription.getOrPut(categoryGroup) { LinkedHashMap() }
    }

    private fun update(
        categoryCompositionModel: CompositionModel?,
        extraCategories: List<BookLibraryAppconfig.Category>
    ) {
        // A null model publishes BooksInCategories.empty() but leaves the stored model, so
        // categoriesForBook keeps answering from the previous one.
        if (categoryCompositionModel != null) {
            val booksInCategoriesFromComposition = booksInCategoriesFromComposition(
                categoryCompositionModel,
                extraCategories
            )
            // Stored before onNext, so observers reacting to the new listing already see the
            // matching model in categoriesForBook.
            this.categoryCompositionModel = categoryCompositionModel
            this.booksInCategoriesSubject.onNext(booksInCategoriesFromComposition)
        } else {
            this.booksInCategoriesSubject.onNext(BooksInCategories.empty())
        }
    }

    /**
     * Walks members in order, adding a list's display name (or name) once when any given guid is
     * in it; e.g. {g1} with Fiction[g1], Poems[g2] gives ["Fiction"]. An empty list means no
     * match, null means no model yet.
     */
    fun categoriesForBook(guids: Collection<Guid>): List<String>? {
        val categoryCompositionModel = this.categoryCompositionModel ?: return null
        val categories: MutableList<String> = ArrayList()
        for (member in categoryCompositionModel.composition.members) {
            val name = member.bookListName ?: continue

            val bookList = categoryCompositionModel.bookLists.find { entry ->
                entry.name == name
            }
            if (bookList != null) {
                for (guid in guids) {
                    if (bookList.books.contains(guid)) {
                        val categoryName = bookList.displayName ?: bookList.name
                        categories.add(categoryName)
                        break
                    }
                }
            }
        }
        return categories
    }
}
