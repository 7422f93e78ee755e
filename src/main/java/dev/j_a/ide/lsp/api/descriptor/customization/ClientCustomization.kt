package dev.j_a.ide.lsp.api.descriptor.customization

import com.intellij.notification.NotificationGroup
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange

/**
 * What a descriptor may change in how the client works with its server.
 */
open class ClientCustomization {
    open val languageSyntaxSupport = LanguageSyntaxSupport()
    open val windowUserInterfaceSupport = ClientWindowUserInterfaceSupport()
}

open class LanguageSyntaxSupport {
    /**
     * The range of the identifier at or just before [offset], of the characters that [isIdentifierPart] accepts
     * (Java identifier characters when null); null when there is none.
     */
    open fun findIdentifierRange(document: Document, offset: Int, isIdentifierPart: ((Char) -> Boolean)?): TextRange? {
        val accepts = isIdentifierPart ?: Character::isJavaIdentifierPart
        val text = document.charsSequence
        var start = offset
        while (start > 0 && accepts(text[start - 1])) start--
        var end = offset
        while (end < text.length && accepts(text[end])) end++
        return if (start < end) TextRange(start, end) else null
    }
}

open class ClientWindowUserInterfaceSupport {
    enum class LanguageServerMessageGroupType { RenameError }

    open fun getMessageGroup(type: LanguageServerMessageGroupType) = NotificationGroup(type.name)
}
