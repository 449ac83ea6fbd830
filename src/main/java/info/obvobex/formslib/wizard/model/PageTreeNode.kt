/*
 * Lets single pages and page lists be searched and flattened alike.
 */
package info.obvobex.formslib.wizard.model

interface PageTreeNode {
    fun findByKey(key: String): Page?
    fun flattenCurrentPageSequence(dest: ArrayList<Page>)
}
