/*
 * Links one choice and its value to the child pages it leads to, printed as [choice>pages].
 */
package info.obvobex.formslib.wizard.model

class Branch internal constructor(var choice: String, var value: String, var childPageList: PageList) {

    override fun toString(): String {
        return "[$choice>$childPageList]"
    }
}
