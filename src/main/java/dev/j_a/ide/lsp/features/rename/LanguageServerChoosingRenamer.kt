/*
 * Renames the symbol at the caret through language servers. The interactive entry point first asks
 * each server that supports linked editing ranges for the ranges at the caret, and hands the first
 * non-empty answer to the platform rename dialog. If no server answers, it goes through the
 * rename-capable servers in order. For each it calls prepareRename when supported, works out the
 * current name, asks the user for a new one and applies the returned workspace edit. A test-only
 * entry point skips the dialogs and sends the given name straight to the servers. The companion
 * object holds a small table of encoded string constants that is filled when the class loads, and
 * each constant is decoded on first use.
 */
package dev.j_a.ide.lsp.features.rename

import com.intellij.codeInsight.hint.HintManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ReadOnlyModificationException
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.refactoring.RefactoringBundle
import com.intellij.refactoring.rename.Renamer
import com.intellij.refactoring.rename.impl.showDialogAndRename
import com.intellij.util.concurrency.ThreadingAssertions

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle.i18n
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import dev.j_a.ide.lsp.api.features.rename.TestableRenamer
import dev.j_a.ide.lsp.api.markup.MarkupEscaping
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.rename.linkedEditingRange.LinkedEditingRangeTarget
import dev.ide.lsp.impl.PositionEditApplier
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.eclipse.lsp4j.LinkedEditingRangeParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.PrepareRenameParams
import org.eclipse.lsp4j.RenameParams
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

/**
 * The project, editor and file come from the data context passed at construction. Each entry point
 * quietly returns if any of them is absent. DumbAware keeps the renamer available while indexing
 * is in progress.
 */
class LanguageServerChoosingRenamer(private val dataContext: DataContext) : Renamer, TestableRenamer, DumbAware {

    /**
     * The label is resolved through i18n from a decoded constant. The interactive flow also uses
     * it as the input dialog's message.
     */
    override fun getPresentableText(): String = i18n(decodeString(-24, 32044))

    override fun performRename() {
        // Caret and editor state are read on the dispatch thread. The caret offset is captured
        // once here, so every later offset-to-position conversion uses the same offset even if the
        // caret moves during the modal progress.
        ThreadingAssertions.assertEventDispatchThread()
        val project = CommonDataKeys.PROJECT.getData(dataContext) ?: return
        val editor = CommonDataKeys.EDITOR.getData(dataContext) ?: return
        val file = CommonDataKeys.VIRTUAL_FILE.getData(dataContext) ?: return
        val document = editor.document
        val editorOffset = editor.caretModel.offset
        val fileUri = DocumentUri.of(file)

        // Unsaved editor changes are flushed to disk before any request goes out. The call after
        // the progress block flushes again, this time the edits applied from the server's
        // response.
        FileDocumentManager.getInstance().saveAllDocuments()
        // This blocks the dispatch thread behind a modal progress indicator while the suspend
        // block runs. The block switches back to Dispatchers.EDT itself whenever it needs to show
        // UI.
        runWithModalProgressBlocking(
            project,
            i18n(decodeString(-22, -32379)),
        ) {
            // Linked editing ranges are preferred, the interactive rename is the fallback
            if (!renameWithLinkedEditingRanges(project, fileUri, file, editor, document, editorOffset)) {
                performInteractiveLanguageServerRename(
                    project = project,
                    virtualFile = file,
                    editor = editor,
                    editorOffset = editorOffset,
                    fileUri = fileUri,
                )
            }
        }
        FileDocumentManager.getInstance().saveAllDocuments()
    }

    /**
     * This path is for tests. The assertion is checked only when JVM assertions are enabled.
     * Servers are tried in the order returned, and the loop stops at the first one whose rename
     * request completes.
     */
    override fun performRename(newName: String) {
        ThreadingAssertions.assertEventDispatchThread()
        assert(ApplicationManager.getApplication().isUnitTestMode) { decodeString(-19, -4548) }
        val project = CommonDataKeys.PROJECT.getData(dataContext) ?: return
        val editor = CommonDataKeys.EDITOR.getData(dataContext) ?: return
        val file = CommonDataKeys.VIRTUAL_FILE.getData(dataContext) ?: return
        val document = editor.document
        val offset = editor.caretModel.offset
        val fileUri = DocumentUri.of(file)

        val serverConfigurations = LanguageServerManager.getInstance(project)
            .findServerConfigurations {
                it.isSupported(file, ServerFeatures.TextDocument.rename, ClientFeatures.TextDocument.rename)
            }
        // With no rename-capable server, the method returns before any documents are saved.
        if (serverConfigurations.isEmpty()) return

        FileDocumentManager.getInstance().saveAllDocuments()
        runWithModalProgressBlocking(
            project,
            i18n(decodeString(-32, -29775)),
        ) {
            for (serverConfiguration in serverConfigurations) {
                // The position is recomputed for each server because each configuration has its
                // own position encoding. The same offset can therefore map to different character
                // columns.
                val position = readAction { serverConfiguration.positionEncoding.offsetToPosition(document, offset) }
                // A true result also covers a server that answered with no edits. Such a server
                // still ends the loop even though nothing changed.
                if (sendRenameRequest(serverConfiguration, fileUri.asIdentifier(), position, newName)) {
                    break
                }
            }
        }
        FileDocumentManager.getInstance().saveAllDocuments()
    }

    /**
     * A true return from the per-server overload ends the search at once. A ResponseErrorException
     * from any server stops the loop, so the remaining servers are not tried. The final hint shows
     * that server's message, HTML-escaped, or otherwise the platform's wrong-caret-position text.
     */
    private suspend fun performInteractiveLanguageServerRename(
        project: Project,
        virtualFile: VirtualFile,
        editor: Editor,
        editorOffset: Int,
        fileUri: DocumentUri,
    ) {
        val serverConfigurations = LanguageServerManager.getInstance(project)
            .findServerConfigurations {
                it.isSupported(virtualFile, ServerFeatures.TextDocument.rename, ClientFeatures.TextDocument.rename)
            }
        // This stays null when every server simply declined. In that case the hint falls back to
        // the generic message.
        var rpcError: ResponseErrorException? = null
        try {
            val fileIdentifier = fileUri.asIdentifier()
            serverConfigurations.forEach { serverConfiguration ->
                if (performInteractiveLanguageServerRename(project, serverConfiguration, editor, editorOffset, virtualFile, fileIdentifier)) {
                    return
                }
            }
        } catch (e: ResponseErrorException) {
            rpcError = e
        }
        // If we've got past that, none of the servers was able to rename our identifier.
        withContext(Dispatchers.EDT) {
            val message = rpcError?.responseError?.message?.let { MarkupEscaping.escapeForHtml(it) }
                ?: RefactoringBundle.message("error.wrong.caret.position.symbol.to.refactor")
            HintManager.getInstance().showErrorHint(editor, message)
        }
    }

    /**
     * Returns false when this server cannot rename at the caret: prepareRename is supported but
     * answered null, or no name range could be derived. Returns true as soon as the input dialog
     * has been shown, even if the user cancels or the rename then fails.
     */
    private suspend fun performInteractiveLanguageServerRename(
        project: Project,
        serverConfiguration: LanguageServerConfiguration<*>,
        editor: Editor,
        editorOffset: Int,
        virtualFile: VirtualFile,
        fileIdentifier: TextDocumentIdentifier,
    ): Boolean {
        val position = readAction { serverConfiguration.positionEncoding.offsetToPosition(editor.document, editorOffset) }
        // Passing null as the client feature means only the server capability is checked for
        // prepareRename.
        val prepareRenameSupported = serverConfiguration.isSupported(virtualFile, ServerFeatures.TextDocument.prepareRename, null)
        val prepareResult = if (prepareRenameSupported) {
            serverConfiguration.sendRequestAsync {
                it.textDocumentService.prepareRename(PrepareRenameParams(fileIdentifier, position))
            }
        } else {
            null
        }
        // For example, a server that advertises prepareRename but returns null for the caret
        // position yields false, and the caller moves on to the next server.
        if (prepareRenameSupported && prepareResult == null) {
            return false
        }

        val currentName = readAction {
            val charsSequence = editor.document.charsSequence
            // The prepare result is a three-way union. A bare range and a range with a placeholder
            // both supply the range, and the placeholder text is ignored. The default-behavior
            // form falls back to the client's identifier detection, as does the case where
            // prepareRename was not sent at all. Any other third form gives no range, so the
            // method returns false.
            val range: TextRange? = when {
                prepareResult == null -> serverConfiguration.descriptor.clientCustomization.languageSyntaxSupport
                    .findIdentifierRange(editor.document, editorOffset, null)

                prepareResult.isFirst -> serverConfiguration.positionEncoding
                    .rangeToTextRange(editor.document, prepareResult.first)

                prepareResult.isSecond -> serverConfiguration.positionEncoding
                    .rangeToTextRange(editor.document, prepareResult.second.range)

                prepareResult.isThird && prepareResult.third.isDefaultBehavior ->
                    serverConfiguration.descriptor.clientCustomization.languageSyntaxSupport
                        .findIdentifierRange(editor.document, editorOffset, null)

                else -> null
            }
            // The range selects the current name from the document text. For example, a range from
            // 4 to 9 over "val count = 1" gives "count".
            range?.subSequence(charsSequence)?.toString()
        } ?: return false

        // showInputDialog returns null on cancel, and then no rename request is sent. The boolean
        // from sendRenameRequest is ignored here because its failures have already been reported
        // as notifications.
        withContext(Dispatchers.EDT) {
            val newName = Messages.showInputDialog(
                project,
                presentableText,
                RefactoringBundle.message("rename.title"),
                null,
                currentName,
                null,
            )
            if (newName != null) {
                sendRenameRequest(serverConfiguration, fileIdentifier, position, newName)
            }
        }
        return true
    }

    /**
     * Returns true once the rename request completes, whether or not the server returned edits. A
     * null result applies nothing. The workspace edit is applied inside one write command, so it
     * appears as a single undoable action. Exceptions not caught here reach the caller.
     */
    internal suspend fun sendRenameRequest(
        serverConfiguration: LanguageServerConfiguration<*>,
        fileIdentifier: TextDocumentIdentifier,
        position: Position,
        newName: String,
    ): Boolean {
        try {
            val result = serverConfiguration.sendRequestAsync {
                it.textDocumentService.rename(RenameParams(fileIdentifier, position, newName))
            }
            result?.let {
                writeCommandAction(
                    serverConfiguration.project,
                    RefactoringBundle.message(decodeString(-17, 8276)),
                ) {
                    PositionEditApplier.applyWorkspaceEdit(serverConfiguration.positionEncoding, result)
                }
            }
            return true
        } catch (e: CancellationException) {
            throw e
        } catch (_: ReadOnlyModificationException) {
            serverConfiguration.descriptor.clientCustomization.windowUserInterfaceSupport
                .getMessageGroup(ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType.RenameError)
                .createNotification(
                    i18n(decodeString(-31, 19613)),
                    i18n(decodeString(-30, 8635)),
                    NotificationType.ERROR,
                )
                .notify(serverConfiguration.project)
            return false
        } catch (e: ResponseErrorException) {
            serverConfiguration.descriptor.clientCustomization.windowUserInterfaceSupport
                .getMessageGroup(ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType.RenameError)
                .createNotification(
                    i18n(decodeString(-23, 15263)),
                    e.responseError?.message?.let {
                        i18n(
                            decodeString(-20, 8649),
                            e.responseError.code,
                            MarkupEscaping.escapeForHtml(e.responseError.message),
                        )
                    } ?: i18n(decodeString(-29, 24585)),
                    NotificationType.ERROR,
                )
                .notify(serverConfiguration.project)
            return false
        }
    }

    /**
     * Returns true for the first server that yields non-empty linked ranges, which makes the
     * caller skip the interactive rename. The current name is taken from the first range only. If
     * the editor has no project, the dialog is skipped but true is still returned.
     */
    private suspend fun renameWithLinkedEditingRanges(
        project: Project,
        fileUri: DocumentUri,
        virtualFile: VirtualFile,
        editor: Editor,
        document: Document,
        offset: Int,
    ): Boolean {
        val serverConfigurations = LanguageServerManager.getInstance(project)
            .findServerConfigurations {
                it.isSupported(
                    virtualFile,
                    ServerFeatures.TextDocument.linkedEditingRange,
                    ClientFeatures.TextDocument.linkedEditingRanges,
                )
            }

        for (serverConfiguration in serverConfigurations) {
            val position = readAction { serverConfiguration.positionEncoding.offsetToPosition(document, offset) }
            val params = LinkedEditingRangeParams().apply {
                textDocument = fileUri.asIdentifier()
                this.position = position
            }
            val linkedEditingRanges = serverConfiguration.sendRequestAsync {
                it.textDocumentService.linkedEditingRange(params)
            }
            // An empty ranges list is treated the same as no answer, so the next server is asked.
            if (linkedEditingRanges != null && !linkedEditingRanges.ranges.isEmpty()) {
                val textRange = readAction {
                    serverConfiguration.positionEncoding.rangeToTextRange(document, linkedEditingRanges.ranges.first())
                }
                val currentName = textRange.subSequence(document.charsSequence).toString()
                // The target carries the server id and the full linked ranges, so the rename
                // dialog can apply the new name to every range reported by that server.
                val target = LinkedEditingRangeTarget(
                    currentName,
                    DocumentUri.of(virtualFile),
                    offset,
                    serverConfiguration.id,
                    linkedEditingRanges,
                )
                withContext(Dispatchers.EDT) {
                    showDialogAndRename(editor.project ?: return@withContext, target)
                }
                return true
            }
        }
        return false
    }

    /**
     * Two 12-slot tables are kept here. The encoded table is filled once by the init block. The
     * decoded table is filled lazily, one slot at a time, by decodeString.
     */
    internal companion object {
        private val encodedStrings = arrayOfNulls<String>(12)
        private val decodedStrings = arrayOfNulls<String>(12)

        init {
            // The second segment is stored starting at the index returned by the first, so the two
            // segments fill one contiguous run of slots.
            val count = unpackSegment("", 37, 42, 0)
            unpackSegment("", 39, 52, count)
        }

        /*
         * Splits a packed segment into length-prefixed chunks, unmasks each chunk
         * and stores it in the encoded table. Returns the next free table index.
         */
        private fun unpackSegment(data: String, firstLength: Int, mask: Int, start: Int): Int {
            // The first chunk's length is given by firstLength. After each chunk, the code of the
            // next character gives the next chunk's length. Each character is XORed with mask xor
            // chunkMask(i), where i is its index within the chunk, so the key cycles every seven
            // characters. For example, i = 8 uses chunkMask 3, and with mask 42 that gives 41.
            var count = start
            var length = firstLength
            var position = 0
            while (true) {
                val chars = data.substring(position, position + length).toCharArray()
                var i = 0
                do {
                    chars[i] = (chars[i].code xor (mask xor chunkMask(i))).toChar()
                    i++
                } while (i < chars.size)
                encodedStrings[count++] = String(chars).intern()
                position += length
                // The method stops once the read position reaches or passes the end of the data.
                // It returns the next free slot for the following segment.
                if (position >= data.length) {
                    return count
                }
                length = data[position].code
                position++
            }
        }

        /**
         * This is a fixed seven-entry cycle selected by index modulo 7.
         */
        private fun chunkMask(index: Int): Int = when (index % 7) {
            0 -> 63
            1 -> 3
            2 -> 73
            3 -> 39
            4 -> 15
            5 -> 10
            else -> 50
        }

        /*
         * Decodes one of the packed string constants on first use and caches it.
         */
        private fun decodeString(key1: Int, key2: Int): String {
            // 0xFFFFFFE9.toInt() is -23, so the slot is key1 xor -23 kept to 16 bits. For example,
            // key1 = -24 gives slot 1 and key1 = -22 gives slot 3.
            val index = (key1 xor 0xFFFFFFE9.toInt()) and 0xFFFF
            if (decodedStrings[index] == null) {
                val strBytesEncoded = encodedStrings[index]!!.toCharArray()
                // The seed comes from the low byte of the first encoded character. Both starting
                // keys are derived from key2 minus this seed, wrapped into 0..255. For example,
                // key2 = 32044 (0x7D2C) gives a low byte of 44 and a high byte of 125 before the
                // seed is subtracted.
                val seed = seedFor(strBytesEncoded[0].code and 0xFF)

                var rFirstKey = (key2 and 0xFF) - seed
                if (rFirstKey < 0) {
                    rFirstKey += 256
                }
                var rSecondKey = ((key2 and 0xFFFF) ushr 8) - seed
                if (rSecondKey < 0) {
                    rSecondKey += 256
                }

                // Even and odd characters use separate rolling keys.
                for (i in strBytesEncoded.indices) {
                    if (i % 2 == 0) {
                        strBytesEncoded[i] = (strBytesEncoded[i].code xor rFirstKey).toChar()
                        rFirstKey =
                            (((rFirstKey ushr 3) or (rFirstKey shl 5)) xor strBytesEncoded[i].code) and 0xFF
                    } else {
                        strBytesEncoded[i] = (strBytesEncoded[i].code xor rSecondKey).toChar()
                        rSecondKey =
                            (((rSecondKey ushr 3) or (rSecondKey shl 5)) xor strBytesEncoded[i].code) and 0xFF
                    }
                }

                // The result is interned and cached, so later calls with the same key1 return the
                // same instance without decoding again.
                val decodedString = String(strBytesEncoded).intern()
                decodedStrings[index] = decodedString
            }

            return decodedStrings[index]!!
        }

        /**
         * This is a fixed byte-to-byte lookup. Inputs 0 through 254 have explicit entries, and any
         * other value, which after the 0xFF mask can only be 255, maps to 102.
         */
        private fun seedFor(value: Int): Int = when (value) {
            0 -> 210; 1 -> 152; 2 -> 194; 3 -> 87; 4 -> 49; 5 -> 32; 6 -> 41; 7 -> 223
            8 -> 255; 9 -> 0; 10 -> 136; 11 -> 145; 12 -> 148; 13 -> 27; 14 -> 69; 15 -> 246
            16 -> 36; 17 -> 241; 18 -> 203; 19 -> 122; 20 -> 85; 21 -> 192; 22 -> 133; 23 -> 233
            24 -> 176; 25 -> 114; 26 -> 83; 27 -> 79; 28 -> 163; 29 -> 211; 30 -> 199; 31 -> 119
            32 -> 22; 33 -> 100; 34 -> 117; 35 -> 253; 36 -> 245; 37 -> 193; 38 -> 230; 39 -> 16
            40 -> 236; 41 -> 74; 42 -> 250; 43 -> 172; 44 -> 217; 45 -> 62; 46 -> 60; 47 -> 215
            48 -> 104; 49 -> 40; 50 -> 181; 51 -> 157; 52 -> 7; 53 -> 183; 54 -> 205; 55 -> 86
            56 -> 90; 57 -> 71; 58 -> 28; 59 -> 177; 60 -> 31; 61 -> 14; 62 -> 73; 63 -> 171
            64 -> 76; 65 -> 68; 66 -> 96; 67 -> 160; 68 -> 206; 69 -> 50; 70 -> 170; 71 -> 108
            72 -> 61; 73 -> 66; 74 -> 161; 75 -> 186; 76 -> 175; 77 -> 142; 78 -> 182; 79 -> 97
            80 -> 198; 81 -> 10; 82 -> 220; 83 -> 165; 84 -> 43; 85 -> 187; 86 -> 214; 87 -> 33
            88 -> 109; 89 -> 242; 90 -> 93; 91 -> 208; 92 -> 141; 93 -> 235; 94 -> 105; 95 -> 196
            96 -> 169; 97 -> 95; 98 -> 132; 99 -> 224; 100 -> 228; 101 -> 57; 102 -> 18; 103 -> 173
            104 -> 200; 105 -> 55; 106 -> 99; 107 -> 238; 108 -> 221; 109 -> 54; 110 -> 17; 111 -> 237
            112 -> 107; 113 -> 6; 114 -> 120; 115 -> 166; 116 -> 101; 117 -> 149; 118 -> 167; 119 -> 212
            120 -> 195; 121 -> 11; 122 -> 84; 123 -> 179; 124 -> 26; 125 -> 77; 126 -> 21; 127 -> 191
            128 -> 110; 129 -> 139; 130 -> 130; 131 -> 164; 132 -> 225; 133 -> 254; 134 -> 231; 135 -> 48
            136 -> 135; 137 -> 3; 138 -> 24; 139 -> 34; 140 -> 244; 141 -> 112; 142 -> 45; 143 -> 42
            144 -> 53; 145 -> 56; 146 -> 111; 147 -> 75; 148 -> 138; 149 -> 94; 150 -> 143; 151 -> 197
            152 -> 219; 153 -> 52; 154 -> 113; 155 -> 30; 156 -> 153; 157 -> 190; 158 -> 150; 159 -> 46
            160 -> 19; 161 -> 128; 162 -> 189; 163 -> 204; 164 -> 58; 165 -> 63; 166 -> 126; 167 -> 2
            168 -> 174; 169 -> 81; 170 -> 37; 171 -> 188; 172 -> 125; 173 -> 39; 174 -> 147; 175 -> 29
            176 -> 70; 177 -> 9; 178 -> 5; 179 -> 249; 180 -> 4; 181 -> 213; 182 -> 243; 183 -> 151
            184 -> 227; 185 -> 88; 186 -> 127; 187 -> 202; 188 -> 209; 189 -> 91; 190 -> 98; 191 -> 239
            192 -> 178; 193 -> 162; 194 -> 67; 195 -> 47; 196 -> 156; 197 -> 13; 198 -> 146; 199 -> 80
            200 -> 38; 201 -> 207; 202 -> 78; 203 -> 103; 204 -> 23; 205 -> 131; 206 -> 25; 207 -> 123
            208 -> 20; 209 -> 82; 210 -> 226; 211 -> 155; 212 -> 35; 213 -> 8; 214 -> 72; 215 -> 232
            216 -> 121; 217 -> 116; 218 -> 251; 219 -> 154; 220 -> 15; 221 -> 218; 222 -> 140; 223 -> 89
            224 -> 44; 225 -> 92; 226 -> 115; 227 -> 134; 228 -> 240; 229 -> 248; 230 -> 59; 231 -> 247
            232 -> 222; 233 -> 216; 234 -> 234; 235 -> 1; 236 -> 124; 237 -> 137; 238 -> 201; 239 -> 64
            240 -> 180; 241 -> 252; 242 -> 229; 243 -> 168; 244 -> 129; 245 -> 51; 246 -> 159; 247 -> 106
            248 -> 12; 249 -> 118; 250 -> 184; 251 -> 144; 252 -> 185; 253 -> 158; 254 -> 65
            else -> 102
        }
    }

}
