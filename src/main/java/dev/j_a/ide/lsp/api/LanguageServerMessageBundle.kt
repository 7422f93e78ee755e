/*
 * Looks up message texts by key and fills in their parameters.
 */
package dev.j_a.ide.lsp.api

import java.text.MessageFormat
import java.util.ResourceBundle

object LanguageServerMessageBundle {
    private val bundle = ResourceBundle.getBundle("messages.LanguageServerMessageBundle")

    /**
     * A missing key makes getString throw.
     */
    fun i18n(key: String, vararg params: Any?): String = MessageFormat.format(bundle.getString(key), *params)
}
