package dev.j_a.ide.lsp.api.semanticTokens

/** The standard semantic token types of LSP. */
object SemanticTokenTypes {
    @JvmStatic
    fun registeredNames(): List<String> = constantsOf(org.eclipse.lsp4j.SemanticTokenTypes::class.java)
}

/** The standard semantic token modifiers of LSP. */
object SemanticTokenModifiers {
    @JvmStatic
    fun registeredNames(): List<String> = constantsOf(org.eclipse.lsp4j.SemanticTokenModifiers::class.java)
}

private fun constantsOf(constants: Class<*>) = constants.fields.map { it.get(null) as String }
