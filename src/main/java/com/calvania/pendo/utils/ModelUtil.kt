package com.calvania.pendo.utils

object ModelUtil {

    private val TITLE_PREFIX = "# "

    data class Triplet<A, B, C>(val first: A, val second: B, val third: C)

    /**
     * A plain note has no title field, so its title goes into the text as a heading line.
     */
    fun mergeTitle(title: String, text: String): String {
        return if (title.isEmpty()) text else TITLE_PREFIX + title + "\n" + text
    }

    /**
     * The inverse of mergeTitle: a heading first line gives (heading, rest), otherwise ("", text).
     */
    fun extractTitleFromText(text: String): Pair<String, String> {
        if (!text.startsWith(TITLE_PREFIX)) {
            return Pair("", text)
        }
        val lineEnd = text.indexOf("\n")
        if (lineEnd < 0) {
            return Pair(text.substring(TITLE_PREFIX.length), "")
        }
        return Pair(text.substring(TITLE_PREFIX.length, lineEnd), text.substring(lineEnd + 1))
    }
}
