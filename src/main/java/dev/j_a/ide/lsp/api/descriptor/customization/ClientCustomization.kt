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
     * The range of the identifier at or just before [offset], of the code points that [isIdentifierPart] accepts
     * (Java identifier characters when null); null when there is none.
     */
    open fun findIdentifierRange(document: Document, offset: Int, isIdentifierPart: ((Int) -> Boolean)?): TextRange? {
        val accepts = isIdentifierPart ?: Character::isJavaIdentifierPart
        val text = document.charsSequence
        var start = offset
        while (start > 0) {
            val codePoint = Character.codePointBefore(text, start)
            if (!accepts(codePoint)) break
            start -= Character.charCount(codePoint)
        }
        var end = offset
        while (end < text.length) {
            val codePoint = Character.codePointAt(text, end)
            if (!accepts(codePoint)) break
            end += Character.charCount(codePoint)
        }
        return if (start < end) TextRange(start, end) else null
    }
}

open class ClientWindowUserInterfaceSupport {
    enum class LanguageServerMessageGroupType { RenameError }

    open fun getMessageGroup(type: LanguageServerMessageGroupType) = NotificationGroup(type.name)
}
