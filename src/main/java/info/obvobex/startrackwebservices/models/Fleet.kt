package info.obvobex.startrackwebservices.models

class Fleet(
    val id: Int,
    val name: String,
    private val color: String
) {
    /**
     * The stored "#666" is swapped for a darker value on read; toString still shows the raw
     * colour.
     */
    fun getColor(): String = if (color == "#666") "#060606" else color

    override fun toString(): String {
        return "[id=$id, name=$name, color=$color]"
    }
}
