/*
 * Builds the LSP4J ClientCapabilities object that tells a language server which protocol features
 * this client supports. createClientCapabilities is the public entry point. It gets the workspace,
 * text-document and window sections from three private builders, then builds and attaches the
 * general section itself. Apart from a few literals and values taken from CapabilityValues, lsp4j
 * enums and the semantic-token registries, the text values come from decodeString, which decodes
 * an entry of the static strings table on first use and keeps the result in the cache array. Java
 * class initialization runs the static initializer, which fills both arrays, before any of these
 * methods can run.
 */
package dev.ide.lsp.impl;

import dev.j_a.ide.lsp.api.semanticTokens.SemanticTokenModifiers;
import dev.j_a.ide.lsp.api.semanticTokens.SemanticTokenTypes;

import kotlin.collections.CollectionsKt;

import org.eclipse.lsp4j.CallHierarchyCapabilities;
import org.eclipse.lsp4j.ClientCapabilities;
import org.eclipse.lsp4j.CodeActionCapabilities;
import org.eclipse.lsp4j.CodeActionKindCapabilities;
import org.eclipse.lsp4j.CodeActionLiteralSupportCapabilities;
import org.eclipse.lsp4j.CodeActionResolveSupportCapabilities;
import org.eclipse.lsp4j.CodeLensCapabilities;
import org.eclipse.lsp4j.CodeLensWorkspaceCapabilities;
import org.eclipse.lsp4j.ColorProviderCapabilities;
import org.eclipse.lsp4j.CompletionCapabilities;
import org.eclipse.lsp4j.CompletionItemCapabilities;
import org.eclipse.lsp4j.CompletionItemKindCapabilities;
import org.eclipse.lsp4j.CompletionItemResolveSupportCapabilities;
import org.eclipse.lsp4j.CompletionItemTag;
import org.eclipse.lsp4j.CompletionItemTagSupportCapabilities;
import org.eclipse.lsp4j.CompletionListCapabilities;
import org.eclipse.lsp4j.DefinitionCapabilities;
import org.eclipse.lsp4j.DiagnosticCapabilities;
import org.eclipse.lsp4j.DiagnosticWorkspaceCapabilities;
import org.eclipse.lsp4j.DiagnosticsTagSupport;
import org.eclipse.lsp4j.DidChangeWatchedFilesCapabilities;
import org.eclipse.lsp4j.DocumentHighlightCapabilities;
import org.eclipse.lsp4j.DocumentLinkCapabilities;
import org.eclipse.lsp4j.DocumentSymbolCapabilities;
import org.eclipse.lsp4j.ExecuteCommandCapabilities;
import org.eclipse.lsp4j.FileOperationsWorkspaceCapabilities;
import org.eclipse.lsp4j.FoldingRangeCapabilities;
import org.eclipse.lsp4j.FoldingRangeKindSupportCapabilities;
import org.eclipse.lsp4j.FoldingRangeSupportCapabilities;
import org.eclipse.lsp4j.FormattingCapabilities;
import org.eclipse.lsp4j.GeneralClientCapabilities;
import org.eclipse.lsp4j.HoverCapabilities;
import org.eclipse.lsp4j.ImplementationCapabilities;
import org.eclipse.lsp4j.InlayHintCapabilities;
import org.eclipse.lsp4j.InlayHintResolveSupportCapabilities;
import org.eclipse.lsp4j.InlayHintWorkspaceCapabilities;
import org.eclipse.lsp4j.LinkedEditingRangeCapabilities;
import org.eclipse.lsp4j.MarkdownCapabilities;
import org.eclipse.lsp4j.OnTypeFormattingCapabilities;
import org.eclipse.lsp4j.PrepareSupportDefaultBehavior;
import org.eclipse.lsp4j.PublishDiagnosticsCapabilities;
import org.eclipse.lsp4j.RangeFormattingCapabilities;
import org.eclipse.lsp4j.ReferencesCapabilities;
import org.eclipse.lsp4j.RegularExpressionsCapabilities;
import org.eclipse.lsp4j.RenameCapabilities;
import org.eclipse.lsp4j.SelectionRangeCapabilities;
import org.eclipse.lsp4j.SemanticTokensCapabilities;
import org.eclipse.lsp4j.SemanticTokensClientCapabilitiesRequests;
import org.eclipse.lsp4j.SemanticTokensClientCapabilitiesRequestsFull;
import org.eclipse.lsp4j.ShowDocumentCapabilities;
import org.eclipse.lsp4j.SignatureHelpCapabilities;
import org.eclipse.lsp4j.SignatureInformationCapabilities;
import org.eclipse.lsp4j.StaleRequestCapabilities;
import org.eclipse.lsp4j.SymbolCapabilities;
import org.eclipse.lsp4j.SymbolKindCapabilities;
import org.eclipse.lsp4j.SymbolTagSupportCapabilities;
import org.eclipse.lsp4j.SynchronizationCapabilities;
import org.eclipse.lsp4j.TextDocumentClientCapabilities;
import org.eclipse.lsp4j.TypeDefinitionCapabilities;
import org.eclipse.lsp4j.TypeHierarchyCapabilities;
import org.eclipse.lsp4j.WindowClientCapabilities;
import org.eclipse.lsp4j.WindowShowMessageRequestActionItemCapabilities;
import org.eclipse.lsp4j.WindowShowMessageRequestCapabilities;
import org.eclipse.lsp4j.WorkspaceClientCapabilities;
import org.eclipse.lsp4j.WorkspaceEditCapabilities;
import org.eclipse.lsp4j.WorkspaceSymbolResolveSupportCapabilities;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * Holds no per-instance state; every member is static. The only mutable shared state is the cache
 * array, which decodeString fills slot by slot as calls arrive.
 */
public final class ClientCapabilitiesFactory {
    /**
     * Encoded table built once by the static initializer. decodeString never changes it; it reads
     * a copy of an entry's characters, so the stored text stays encoded.
     */
    private static final String[] strings;

    /**
     * Decoded text indexed like strings. A slot stays null until the first decodeString call for
     * it, then holds the interned result for every later call.
     */
    private static final String[] cache;

    // Builds the encoded string table from two packed data blocks
    static {
        // Entries are stored in the order the two blocks yield them, so a slot number means the
        // position of a chunk counted across both blocks. The cache created at the end has the
        // same length, so one slot index addresses matching entries in both arrays.
        String[] decoded = new String[58];
        int count = 0;
        // data is the block being read. Every chunk after a block's first one is preceded by a
        // single character whose numeric value is that chunk's length. The first chunk's length is
        // written in the code instead.
        String data = "";
        int dataLength = "".length();
        // '\b' has the value 8, so the first block's first chunk is 8 characters long. For
        // example, with pos at 0 the chunk is data[0..8). pos then becomes 8, the character at 8
        // gives the next length, and the pre-increment makes the next chunk start at 9.
        char chunkLength = '\b';
        // Starts one before the block, so the pre-increment at the loop head lands on index 0.
        int pos = -1;

        // Each pass of this labelled loop handles one chunk of the first block. continue l1 moves
        // to the next chunk and resets seed and mode. break l1 ends initialization once the second
        // block is used up.
        l1:
        while (true) {
            // Chunks of the first block are decoded with seed 88. The code after the switch
            // changes the seed to 114 for the second block.
            int seed = 88;
            ++pos;
            String chunk = data.substring(pos, pos + chunkLength);
            // mode -1 marks a first-block chunk and routes its result to the default branch of the
            // switch below. mode 0 marks a second-block chunk and routes it to case 0.
            int mode = -1;

            // One pass per chunk. Second-block chunks loop here directly instead of going back
            // through l1, so their seed and mode are not reset to the first block's values.
            while (true) {
                int caseKey = mode;
                // The chunk's characters are decoded in place in this array. chars1, chars2, seed1
                // and seed2 are further names for the same array and seed, and index counts how
                // many characters are already decoded.
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                int remaining = charCount;
                char[] chars1 = chars;
                int seed1 = seed;

                // flag picks what the next pass does: 1 runs the end-of-chunk test, 0 decodes the
                // character at index at once. A chunk of one character starts at 0, so its only
                // character is decoded before any test.
                int flag;
                if (charCount <= 1) {
                    flag = 0;
                } else {
                    flag = 1;
                }

                while (true) {
                    if (flag != 0) {
                        // The chunk is complete once index has reached its length. Only then is
                        // the array turned into a string.
                        if (remaining <= index) {
                            // Interning makes equal decoded entries share one String instance.
                            String name = new String(chars1).intern();
                            // caseKey is the mode captured when this chunk started, so it tells
                            // which block the finished entry belongs to.
                            switch (caseKey) {
                                case 0:
                                    // Second-block entry. If the block has more, the next chunk
                                    // length is read at pos and control falls out of the switch to
                                    // the shared second-block start below.
                                    decoded[count++] = name;
                                    if ((pos += chunkLength) < dataLength) {
                                        chunkLength = data.charAt(pos);
                                        break;
                                    }
                                    // Reached only after the last chunk of the second block. The
                                    // finished table and an empty cache of the same length are
                                    // published here, the single assignment of each final field.
                                    strings = decoded;
                                    cache = new String[58];
                                    break l1;
                                default:
                                    // First-block entry. While the block has more, the next length
                                    // is read and continue l1 starts the next chunk, which also
                                    // restores seed 88 and mode -1.
                                    decoded[count++] = name;
                                    if ((pos += chunkLength) < dataLength) {
                                        chunkLength = data.charAt(pos);
                                        continue l1;
                                    }
                                    // The first block is used up, so reading switches to the
                                    // second block. It gets its own data and length, a first-chunk
                                    // length of 13 ('\r') and position -1, so the pre-increment
                                    // below reaches index 0.
                                    data = "";
                                    dataLength = "".length();
                                    chunkLength = '\r';
                                    pos = -1;
                                    break;
                            }
                            // Shared start of every second-block chunk. It is reached right after
                            // the switch between blocks and after each second-block chunk that has
                            // another one after it. mode 0 sends that chunk's result to case 0.
                            seed = 114;
                            ++pos;
                            chunk = data.substring(pos, pos + chunkLength);
                            mode = 0;
                            break;
                        }

                        // The end test found characters left, so the next pass decodes the one at
                        // index.
                        flag = 0;
                        continue;
                    }

                    // Decoding step for one character. The seed and array copies here are the same
                    // values as seed1 and chars1, and index2 starts at the current index.
                    int seed2 = seed1;
                    char[] chars2 = chars1;
                    int index2 = index;

                    while (true) {
                        char ch = chars2[index2];
                        int mask;
                        // The mask cycles through seven values by the character's position. For
                        // example, index 8 gives 8 % 7 = 1 and mask 29, so with seed 88 the
                        // character is XORed with 88 ^ 29 = 69. With seed 114 at index 0 it is
                        // XORed with 114 ^ 93 = 47.
                        switch (index % 7) {
                            case 0:
                                mask = 93;
                                break;
                            case 1:
                                mask = 29;
                                break;
                            case 2:
                                mask = 62;
                                break;
                            case 3:
                                mask = 121;
                                break;
                            case 4:
                                mask = 76;
                                break;
                            case 5:
                                mask = 70;
                                break;
                            default:
                                mask = 59;
                        }

                        // XOR is its own inverse, so applying the same seed and mask again would
                        // give back the stored character.
                        chars2[index2] = (char) (ch ^ (seed2 ^ mask));
                        ++index;
                        // Both seeds used here, 88 and 114, are non-zero, so control returns to
                        // the end-of-chunk test after every single character.
                        if (seed1 != 0) {
                            flag = 1;
                            break;
                        }

                        seed2 = seed1;
                        chars2 = chars1;
                        index2 = seed1;
                    }
                }
            }
        }
    }

    /**
     * Builds a new capabilities tree on each call; only the decoded strings are shared between
     * calls, through the cache. The builders run in argument order, workspace first. The fourth
     * constructor argument, the experimental section, is null.
     */
    public static final ClientCapabilities createClientCapabilities() {
        final ClientCapabilities capabilities = 
                new ClientCapabilities(
                        ClientCapabilitiesFactory.createWorkspaceCapabilities(),
                        ClientCapabilitiesFactory.createTextDocumentCapabilities(),
                        ClientCapabilitiesFactory.createWindowCapabilities(), 
                        null);

        // The general section is filled completely before it is attached at the end, so the
        // returned object is never seen with general only partly set.
        final GeneralClientCapabilities general = new GeneralClientCapabilities();
        // Three position encodings, each a decoded entry. As a worked slot: -4886 in two's
        // complement is 0xFFFFECEA, and XOR with 0xFFFFECE6 gives 0xC, so the first one reads
        // table entry 12.
        String[] positionEncodings = new String[3];
        positionEncodings[0] = decodeString(-4886, -10151);
        positionEncodings[1] = decodeString(-4919, 22497);
        positionEncodings[2] = decodeString(-4915, 26974);

        // Kotlin's listOf turns the array into a read-only list that keeps this order.
        general.setPositionEncodings(CollectionsKt.listOf(positionEncodings));
        // Regular expression engine name and version, both decoded.
        general.setRegularExpressions(new RegularExpressionsCapabilities(decodeString(-4894, 15762), decodeString(-4895, 6256)));
        // Announces that the client cancels stale requests, and gives an empty list of methods to
        // retry after a content-modified error.
        general.setStaleRequestSupport(new StaleRequestCapabilities(true, CollectionsKt.emptyList()));
        // Markdown parser name and version come from the table. The allowed HTML tags are added to
        // the same object before it is attached.
        final MarkdownCapabilities markdown = new MarkdownCapabilities(decodeString(-4870, 3043), decodeString(-4917, 9396));
        // The 25 tag positions are filled one by one, and the list keeps this order.
        String[] allowedTags = new String[25];
        allowedTags[0] = decodeString(-4874, 23220);
        allowedTags[1] = decodeString(-4882, -2724);
        allowedTags[2] = decodeString(-4868, 26636);
        allowedTags[3] = decodeString(-4918, 28915);
        allowedTags[4] = decodeString(-4908, -2580);
        allowedTags[5] = decodeString(-4878, -14872);
        allowedTags[6] = decodeString(-4921, -14887);
        allowedTags[7] = decodeString(-4922, -9095);
        allowedTags[8] = decodeString(-4866, 25182);
        allowedTags[9] = decodeString(-4891, -11412);
        allowedTags[10] = decodeString(-4910, -17092);
        allowedTags[11] = decodeString(-4928, -24184);
        allowedTags[12] = decodeString(-4884, -22005);
        allowedTags[13] = decodeString(-4887, 5268);
        allowedTags[14] = decodeString(-4876, -4036);
        allowedTags[15] = "";
        allowedTags[16] = decodeString(-4877, 11961);
        allowedTags[17] = decodeString(-4914, -9595);
        allowedTags[18] = decodeString(-4897, 27309);
        allowedTags[19] = decodeString(-4873, -10683);
        allowedTags[20] = "";
        allowedTags[21] = decodeString(-4893, -21536);
        allowedTags[22] = decodeString(-4869, 4924);
        allowedTags[23] = decodeString(-4867, 20372);
        allowedTags[24] = decodeString(-4885, -22340);
        markdown.setAllowedTags(CollectionsKt.listOf(allowedTags));

        // Markdown goes into general and general into the capabilities only after every field is
        // set. Nothing reads either object before the method returns.
        general.setMarkdown(markdown);
        capabilities.setGeneral(general);
        return capabilities;
    }

    /**
     * Workspace section. Every boolean set here is true, and the only field set to null explicitly
     * is changeAnnotationSupport.
     */
    private static final WorkspaceClientCapabilities createWorkspaceCapabilities() {
        final WorkspaceClientCapabilities workspace = new WorkspaceClientCapabilities();
        // Lets the server send workspace/applyEdit requests to the client.
        workspace.setApplyEdit(true);

        CodeLensWorkspaceCapabilities codeLens = new CodeLensWorkspaceCapabilities();
        // Refresh support lets the server ask the client to request code lenses again. Diagnostics
        // and inlay hints below follow the same pattern.
        codeLens.setRefreshSupport(true);

        workspace.setCodeLens(codeLens);
        workspace.setConfiguration(true);

        DiagnosticWorkspaceCapabilities diagnostics = new DiagnosticWorkspaceCapabilities();
        diagnostics.setRefreshSupport(true);

        workspace.setDiagnostics(diagnostics);

        DidChangeWatchedFilesCapabilities watchedFiles = new DidChangeWatchedFilesCapabilities();
        // Together these allow the server to register file watchers at run time, including glob
        // patterns relative to a base folder.
        watchedFiles.setDynamicRegistration(true);
        watchedFiles.setRelativePatternSupport(true);

        workspace.setDidChangeWatchedFiles(watchedFiles);

        ExecuteCommandCapabilities executeCommand = new ExecuteCommandCapabilities();
        // Lets the server register its executable commands at run time instead of only in its
        // initialize result.
        executeCommand.setDynamicRegistration(true);

        workspace.setExecuteCommand(executeCommand);

        FileOperationsWorkspaceCapabilities fileOperations = new FileOperationsWorkspaceCapabilities();
        // All three will requests, sent before a file change, and all three did notifications,
        // sent after it, are on for create, delete and rename.
        fileOperations.setWillCreate(true);
        fileOperations.setWillDelete(true);
        fileOperations.setWillRename(true);
        fileOperations.setDidCreate(true);
        fileOperations.setDidDelete(true);
        fileOperations.setDidRename(true);

        workspace.setFileOperations(fileOperations);

        InlayHintWorkspaceCapabilities inlayHint = new InlayHintWorkspaceCapabilities();
        inlayHint.setRefreshSupport(true);

        workspace.setInlayHint(inlayHint);

        SymbolCapabilities symbol = new SymbolCapabilities();
        symbol.setDynamicRegistration(true);

        // Symbol kinds come from CapabilityValues.symbolKinds. The document-symbol section below
        // reads the same field, so both sections announce the same kinds.
        SymbolKindCapabilities symbolKind = new SymbolKindCapabilities(CapabilityValues.symbolKinds);
        symbol.setSymbolKind(symbolKind);

        // Resolve support names one decoded property. The server may leave it out of workspace
        // symbols and supply it when the client resolves the symbol.
        WorkspaceSymbolResolveSupportCapabilities resolveSupport =
                new WorkspaceSymbolResolveSupportCapabilities(CollectionsKt.listOf(decodeString(-4905, 28548)));
        symbol.setResolveSupport(resolveSupport);

        workspace.setSymbol(symbol);

        WorkspaceEditCapabilities workspaceEdit = new WorkspaceEditCapabilities();
        // documentChanges allows versioned document edits and resource operations inside a
        // workspace edit. normalizesLineEndings tells the server the client normalizes line
        // endings when it applies edits.
        workspaceEdit.setDocumentChanges(true);
        workspaceEdit.setNormalizesLineEndings(true);
        // Three resource operation kinds, each a decoded entry, listed in this order.
        String[] resourceOperations = new String[3];
        resourceOperations[0] = decodeString(-4875, 21554);
        resourceOperations[1] = decodeString(-4912, -3186);
        resourceOperations[2] = decodeString(-4920, -31582);

        workspaceEdit.setResourceOperations(CollectionsKt.listOf(resourceOperations));
        // Failure handling mode for workspace edits, a single decoded value.
        workspaceEdit.setFailureHandling(decodeString(-4898, 14406));
        // Left null here. The code action and rename sections set their own
        // honorsChangeAnnotations flags.
        workspaceEdit.setChangeAnnotationSupport(null);

        workspace.setWorkspaceEdit(workspaceEdit);
        // The server may use workspace folder requests and notifications.
        workspace.setWorkspaceFolders(true);
        return workspace;
    }

    /**
     * Text-document section. Each feature's capability object is filled and attached before the
     * next one is built. Every feature with a dynamic-registration flag sets it to true except
     * on-type formatting; publish diagnostics sets no such flag.
     */
    private static final TextDocumentClientCapabilities createTextDocumentCapabilities() {
        final TextDocumentClientCapabilities textDocument = new TextDocumentClientCapabilities();
        
        CodeActionCapabilities codeAction = new CodeActionCapabilities();
        codeAction.setDynamicRegistration(true);
        // Resolve support names one decoded property that the server may fill in later through
        // codeAction/resolve. dataSupport means the server's data field is kept so it comes back
        // on that resolve request.
        codeAction.setResolveSupport(new CodeActionResolveSupportCapabilities(CollectionsKt.listOf(decodeString(-4892, -791))));
        codeAction.setDataSupport(true);
        // The client understands the isPreferred and disabled fields of returned code actions.
        codeAction.setIsPreferredSupport(true);
        codeAction.setDisabledSupport(true);
        codeAction.setHonorsChangeAnnotations(true);
        
        // Literal support tells the server the client accepts CodeAction objects, not only bare
        // commands, for the listed kinds.
        CodeActionLiteralSupportCapabilities literalSupport = new CodeActionLiteralSupportCapabilities();
        CodeActionKindCapabilities codeActionKind = new CodeActionKindCapabilities();
        // Eight of the nine kinds are decoded from the table, and the list keeps this order.
        String[] codeActionKinds = new String[9];
        codeActionKinds[0] = "";
        codeActionKinds[1] = decodeString(-4927, -14683);
        codeActionKinds[2] = decodeString(-4923, 29294);
        codeActionKinds[3] = decodeString(-4906, -16199);
        codeActionKinds[4] = decodeString(-4889, 11360);
        codeActionKinds[5] = decodeString(-4865, -23796);
        codeActionKinds[6] = decodeString(-4883, 25129);
        codeActionKinds[7] = decodeString(-4879, -23525);
        codeActionKinds[8] = decodeString(-4881, -7655);
        codeActionKind.setValueSet(CollectionsKt.listOf(codeActionKinds));
        literalSupport.setCodeActionKind(codeActionKind);
        codeAction.setCodeActionLiteralSupport(literalSupport);
        textDocument.setCodeAction(codeAction);

        CodeLensCapabilities codeLens = new CodeLensCapabilities();
        codeLens.setDynamicRegistration(true);
        textDocument.setCodeLens(codeLens);

        // The completion item object below is filled step by step and attached to completion only
        // after all its flags are set.
        CompletionCapabilities completion = new CompletionCapabilities();
        completion.setDynamicRegistration(true);
        
        CompletionItemCapabilities completionItem = new CompletionItemCapabilities();
        
        // Completion list item defaults: two decoded field names the server may give once for the
        // whole list instead of on each item.
        CompletionListCapabilities completionList = new CompletionListCapabilities(CollectionsKt.listOf(decodeString(-4871, 13265), decodeString(-4913, 6182)));
        completion.setCompletionList(completionList);
        // Commit characters and preselect are the two completion item flags set to false.
        completionItem.setCommitCharactersSupport(false);
        
        // Item kinds go on the completion object itself, where the protocol places them, not on
        // the item object.
        CompletionItemKindCapabilities completionItemKind = new CompletionItemKindCapabilities(CapabilityValues.completionItemKinds);
        completion.setCompletionItemKind(completionItemKind);
        completion.setContextSupport(true);
        completionItem.setDeprecatedSupport(true);
        // Documentation formats for completion items, two decoded entries. The protocol reads the
        // order as the client's preference.
        completionItem.setDocumentationFormat(CollectionsKt.listOf(decodeString(-4880, -190), decodeString(-4888, -27679)));
        // insertReplaceSupport lets the server send edits with separate insert and replace ranges.
        completionItem.setInsertReplaceSupport(true);
        completionItem.setLabelDetailsSupport(true);
        completionItem.setPreselectSupport(false);
        // One decoded property that the server may leave out and fill in through
        // completionItem/resolve.
        CompletionItemResolveSupportCapabilities itemResolveSupport = new CompletionItemResolveSupportCapabilities(CollectionsKt.listOf(decodeString(-4916, 6392)));
        completionItem.setResolveSupport(itemResolveSupport);
        completionItem.setSnippetSupport(true);
        // Tag support uses the lsp4j enum value Deprecated directly, so no decoding is needed.
        // deprecatedSupport above covers the older boolean field.
        CompletionItemTagSupportCapabilities itemTagSupport = new CompletionItemTagSupportCapabilities(CollectionsKt.listOf(CompletionItemTag.Deprecated));
        completionItem.setTagSupport(itemTagSupport);
        
        completion.setCompletionItem(completionItem);
        textDocument.setCompletion(completion);

        ColorProviderCapabilities colorProvider = new ColorProviderCapabilities();
        colorProvider.setDynamicRegistration(true);
        textDocument.setColorProvider(colorProvider);

        DefinitionCapabilities definition = new DefinitionCapabilities();
        definition.setDynamicRegistration(true);
        // linkSupport lets the server answer with LocationLink values. Implementation and type
        // definition below do the same.
        definition.setLinkSupport(true);
        textDocument.setDefinition(definition);

        DocumentHighlightCapabilities documentHighlight = new DocumentHighlightCapabilities();
        documentHighlight.setDynamicRegistration(true);
        textDocument.setDocumentHighlight(documentHighlight);

        DocumentLinkCapabilities documentLink = new DocumentLinkCapabilities();
        documentLink.setDynamicRegistration(true);
        // The client can show the tooltip field of document links.
        documentLink.setTooltipSupport(true);
        textDocument.setDocumentLink(documentLink);

        DocumentSymbolCapabilities documentSymbol = new DocumentSymbolCapabilities();
        documentSymbol.setDynamicRegistration(true);
        // Hierarchical support lets the server return nested DocumentSymbol trees instead of a
        // flat list. The tags come from CapabilityValues.symbolTags.
        documentSymbol.setHierarchicalDocumentSymbolSupport(true);
        documentSymbol.setSymbolKind(new SymbolKindCapabilities(CapabilityValues.symbolKinds));
        documentSymbol.setLabelSupport(true);
        documentSymbol.setTagSupport(new SymbolTagSupportCapabilities(CapabilityValues.symbolTags));
        textDocument.setDocumentSymbol(documentSymbol);

        FoldingRangeCapabilities foldingRange = new FoldingRangeCapabilities();
        foldingRange.setDynamicRegistration(true);
        // False means ranges may start and end at columns, not only at whole lines.
        foldingRange.setLineFoldingOnly(false);
        
        FoldingRangeKindSupportCapabilities foldingRangeKind = new FoldingRangeKindSupportCapabilities();
        // Three folding range kinds, each a decoded entry.
        String[] foldingRangeKinds = new String[3];
        foldingRangeKinds[0] = decodeString(-4925, 14746);
        foldingRangeKinds[1] = decodeString(-4896, 11746);
        foldingRangeKinds[2] = decodeString(-4909, 18697);
        foldingRangeKind.setValueSet(CollectionsKt.listOf(foldingRangeKinds));
        foldingRange.setFoldingRangeKind(foldingRangeKind);
        
        FoldingRangeSupportCapabilities foldingRangeSupport = new FoldingRangeSupportCapabilities();
        // The server may give the text shown in place of a collapsed range.
        foldingRangeSupport.setCollapsedText(true);
        foldingRange.setFoldingRange(foldingRangeSupport);
        
        textDocument.setFoldingRange(foldingRange);
        
        FormattingCapabilities formatting = new FormattingCapabilities();
        formatting.setDynamicRegistration(true);
        textDocument.setFormatting(formatting);
        
        ImplementationCapabilities implementation = new ImplementationCapabilities();
        implementation.setDynamicRegistration(true);
        implementation.setLinkSupport(true);
        textDocument.setImplementation(implementation);
        
        // setLinkedEditingRange is called again later with an object built the same way, and that
        // later call replaces this one.
        LinkedEditingRangeCapabilities linkedEditingRange = new LinkedEditingRangeCapabilities();
        linkedEditingRange.setDynamicRegistration(true);
        textDocument.setLinkedEditingRange(linkedEditingRange);
        
        RangeFormattingCapabilities rangeFormatting = new RangeFormattingCapabilities();
        rangeFormatting.setDynamicRegistration(true);
        textDocument.setRangeFormatting(rangeFormatting);
        
        OnTypeFormattingCapabilities onTypeFormatting = new OnTypeFormattingCapabilities();
        // With this false, the server cannot register on-type formatting at run time.
        onTypeFormatting.setDynamicRegistration(false);
        textDocument.setOnTypeFormatting(onTypeFormatting);
        
        HoverCapabilities hover = new HoverCapabilities();
        hover.setDynamicRegistration(true);
        // Hover formats in preference order. Signature help below uses the same two first/second
        // pairs in reverse order; the same pair always gives the same slot, so both read the same
        // cached strings.
        hover.setContentFormat(CollectionsKt.listOf(decodeString(-4872, 18992), decodeString(-4911, -32630)));
        textDocument.setHover(hover);
        
        InlayHintCapabilities inlayHint = new InlayHintCapabilities();
        inlayHint.setDynamicRegistration(true);
        // Three decoded property names that the server may defer to inlayHint/resolve.
        inlayHint.setResolveSupport(new InlayHintResolveSupportCapabilities(CollectionsKt.listOf(decodeString(-4924, -5632), decodeString(-4907, -29859), decodeString(-4926, -16622))));
        textDocument.setInlayHint(inlayHint);
        
        SelectionRangeCapabilities selectionRange = new SelectionRangeCapabilities();
        selectionRange.setDynamicRegistration(true);
        textDocument.setSelectionRange(selectionRange);
        
        ReferencesCapabilities references = new ReferencesCapabilities();
        references.setDynamicRegistration(true);
        textDocument.setReferences(references);
        
        SignatureHelpCapabilities signatureHelp = new SignatureHelpCapabilities();
        signatureHelp.setDynamicRegistration(true);
        // contextSupport means signature help requests carry the trigger and whether help was
        // already showing.
        signatureHelp.setContextSupport(true);
        
        SignatureInformationCapabilities signatureInformation = new SignatureInformationCapabilities();
        // The client accepts an active parameter on each signature, not only on the whole result.
        signatureInformation.setActiveParameterSupport(true);
        // Same two entries as hover but reversed, so signature documentation states the opposite
        // preference.
        signatureInformation.setDocumentationFormat(CollectionsKt.listOf(decodeString(-4911, -32630), decodeString(-4872, 18992)));
        signatureHelp.setSignatureInformation(signatureInformation);
        
        textDocument.setSignatureHelp(signatureHelp);
        
        SynchronizationCapabilities synchronization = new SynchronizationCapabilities();
        synchronization.setDynamicRegistration(true);
        // willSave and didSave are on. willSaveWaitUntil is not set here.
        synchronization.setWillSave(true);
        synchronization.setDidSave(true);
        textDocument.setSynchronization(synchronization);
        
        TypeDefinitionCapabilities typeDefinition = new TypeDefinitionCapabilities();
        typeDefinition.setDynamicRegistration(true);
        typeDefinition.setLinkSupport(true);
        textDocument.setTypeDefinition(typeDefinition);

        DiagnosticCapabilities diagnostic = new DiagnosticCapabilities();
        diagnostic.setDynamicRegistration(true);
        // Pull diagnostics may also report results for related documents.
        diagnostic.setRelatedDocumentSupport(true);
        textDocument.setDiagnostic(diagnostic);

        PublishDiagnosticsCapabilities publishDiagnostics = new PublishDiagnosticsCapabilities();
        // Pushed diagnostics may carry a code description link, a data field, related information
        // and the document version.
        publishDiagnostics.setCodeDescriptionSupport(true);
        publishDiagnostics.setDataSupport(true);
        publishDiagnostics.setRelatedInformation(true);
        DiagnosticsTagSupport diagnosticsTagSupport = new DiagnosticsTagSupport(CapabilityValues.diagnosticTags);
        // The tag field is an Either of a plain boolean and a DiagnosticsTagSupport. The right
        // side is used so it carries the tag set from CapabilityValues.diagnosticTags.
        publishDiagnostics.setTagSupport(Either.forRight(diagnosticsTagSupport));
        publishDiagnostics.setVersionSupport(true);
        textDocument.setPublishDiagnostics(publishDiagnostics);
        
        TypeHierarchyCapabilities typeHierarchy = new TypeHierarchyCapabilities();
        typeHierarchy.setDynamicRegistration(true);
        textDocument.setTypeHierarchy(typeHierarchy);
        
        CallHierarchyCapabilities callHierarchy = new CallHierarchyCapabilities();
        callHierarchy.setDynamicRegistration(true);
        textDocument.setCallHierarchy(callHierarchy);
        
        RenameCapabilities rename = new RenameCapabilities();
        rename.setDynamicRegistration(true);
        // prepareSupport lets the server check a rename position first. Identifier as the default
        // behavior tells the server the client picks the identifier by its own syntax rules when
        // the server asks for default behavior.
        rename.setPrepareSupport(true);
        rename.setPrepareSupportDefaultBehavior(PrepareSupportDefaultBehavior.Identifier);
        rename.setHonorsChangeAnnotations(true);
        textDocument.setRename(rename);
        
        // This replaces the linked editing object set earlier with one of identical settings.
        LinkedEditingRangeCapabilities linkedEditingRange2 = new LinkedEditingRangeCapabilities();
        linkedEditingRange2.setDynamicRegistration(true);
        textDocument.setLinkedEditingRange(linkedEditingRange2);
        
        SemanticTokensCapabilities semanticTokens = new SemanticTokensCapabilities();
        semanticTokens.setDynamicRegistration(true);
        
        SemanticTokensClientCapabilitiesRequests requests = new SemanticTokensClientCapabilitiesRequests();
        // Full-document requests are announced as an object with delta support, the right side of
        // the Either. Range requests use the left side with plain false.
        SemanticTokensClientCapabilitiesRequestsFull full = new SemanticTokensClientCapabilitiesRequestsFull();
        full.setDelta(true);
        requests.setFull(Either.forRight(full));

        requests.setRange(Either.forLeft(false));
        semanticTokens.setRequests(requests);
        // Token types and modifiers come from whatever the two registries return when this method
        // runs, so each new build reads them again.
        semanticTokens.setTokenTypes(SemanticTokenTypes.registeredNames());
        semanticTokens.setTokenModifiers(SemanticTokenModifiers.registeredNames());
        // One decoded token format name.
        semanticTokens.setFormats(CollectionsKt.listOf(decodeString(-4890, -31133)));
        // These four flags cover overlapping tokens, tokens that span lines, server-side
        // cancellation and tokens that add to, rather than replace, syntax highlighting.
        semanticTokens.setOverlappingTokenSupport(true);
        semanticTokens.setMultilineTokenSupport(true);
        semanticTokens.setServerCancelSupport(true);
        semanticTokens.setAugmentsSyntaxTokens(true);
        textDocument.setSemanticTokens(semanticTokens);
        return textDocument;
    }

    /**
     * Window section: progress, show-document and message action settings, each true.
     */
    private static final WindowClientCapabilities createWindowCapabilities() {
        final WindowClientCapabilities window = new WindowClientCapabilities();
        
        // The server may create and report work-done progress through the client.
        window.setWorkDoneProgress(true);
        
        ShowDocumentCapabilities showDocument = new ShowDocumentCapabilities();
        // The server may ask the client to open a document through window/showDocument.
        showDocument.setSupport(true);
        window.setShowDocument(showDocument);
        
        WindowShowMessageRequestCapabilities showMessage = new WindowShowMessageRequestCapabilities();
        
        WindowShowMessageRequestActionItemCapabilities messageActionItem = new WindowShowMessageRequestActionItemCapabilities();
        // Extra properties the server puts on message action items are kept and sent back with the
        // chosen item.
        messageActionItem.setAdditionalPropertiesSupport(true);
        showMessage.setMessageActionItem(messageActionItem);
        
        window.setShowMessage(showMessage);
        return window;
    }

    /**
     * Returns the text of one table slot, decoding it only on the first call for that slot. first
     * selects the slot, and second gives the two starting keys. second is used only on that first
     * call; later calls return the cached text whatever second they pass.
     */
    private static String decodeString(int first, int second) {
        // Worked example: first = -4928 is 0xFFFFECC0, and XOR 0xFFFFECE6 gives 0x26, slot 38. The
        // mask to 0xffff keeps the result non-negative.
        int slot = (first ^ 0xffffece6) & 0xffff;
        if (cache[slot] == null) {
            // toCharArray returns a new array, so the in-place decoding below never alters the
            // stored table entry.
            char[] chars = strings[slot].toCharArray();
            int base;
            // The low byte of the entry's first character, still encoded, selects the base value.
            // Cases 0 to 254 are listed, so the default branch is taken only for 255.
            switch (chars[0] & 0xff) {
                case 0:
                    base = 252;
                    break;
                case 1:
                    base = 77;
                    break;
                case 2:
                    base = 70;
                    break;
                case 3:
                    base = 94;
                    break;
                case 4:
                    base = 5;
                    break;
                case 5:
                    base = 222;
                    break;
                case 6:
                    base = 152;
                    break;
                case 7:
                    base = 89;
                    break;
                case 8:
                    base = 12;
                    break;
                case 9:
                    base = 10;
                    break;
                case 10:
                    base = 163;
                    break;
                case 11:
                    base = 214;
                    break;
                case 12:
                    base = 132;
                    break;
                case 13:
                    base = 144;
                    break;
                case 14:
                    base = 120;
                    break;
                case 15:
                    base = 133;
                    break;
                case 16:
                    base = 27;
                    break;
                case 17:
                    base = 198;
                    break;
                case 18:
                    base = 149;
                    break;
                case 19:
                    base = 251;
                    break;
                case 20:
                    base = 58;
                    break;
                case 21:
                    base = 139;
                    break;
                case 22:
                    base = 231;
                    break;
                case 23:
                    base = 189;
                    break;
                case 24:
                    base = 115;
                    break;
                case 25:
                    base = 85;
                    break;
                case 26:
                    base = 242;
                    break;
                case 27:
                    base = 136;
                    break;
                case 28:
                    base = 168;
                    break;
                case 29:
                    base = 140;
                    break;
                case 30:
                    base = 114;
                    break;
                case 31:
                    base = 80;
                    break;
                case 32:
                    base = 233;
                    break;
                case 33:
                    base = 235;
                    break;
                case 34:
                    base = 54;
                    break;
                case 35:
                    base = 151;
                    break;
                case 36:
                    base = 16;
                    break;
                case 37:
                    base = 211;
                    break;
                case 38:
                    base = 15;
                    break;
                case 39:
                    base = 164;
                    break;
                case 40:
                    base = 116;
                    break;
                case 41:
                    base = 7;
                    break;
                case 42:
                    base = 173;
                    break;
                case 43:
                    base = 113;
                    break;
                case 44:
                    base = 104;
                    break;
                case 45:
                    base = 9;
                    break;
                case 46:
                    base = 205;
                    break;
                case 47:
                    base = 203;
                    break;
                case 48:
                    base = 122;
                    break;
                case 49:
                    base = 183;
                    break;
                case 50:
                    base = 0;
                    break;
                case 51:
                    base = 92;
                    break;
                case 52:
                    base = 47;
                    break;
                case 53:
                    base = 213;
                    break;
                case 54:
                    base = 107;
                    break;
                case 55:
                    base = 181;
                    break;
                case 56:
                    base = 135;
                    break;
                case 57:
                    base = 153;
                    break;
                case 58:
                    base = 19;
                    break;
                case 59:
                    base = 240;
                    break;
                case 60:
                    base = 112;
                    break;
                case 61:
                    base = 145;
                    break;
                case 62:
                    base = 127;
                    break;
                case 63:
                    base = 160;
                    break;
                case 64:
                    base = 215;
                    break;
                case 65:
                    base = 108;
                    break;
                case 66:
                    base = 109;
                    break;
                case 67:
                    base = 117;
                    break;
                case 68:
                    base = 177;
                    break;
                case 69:
                    base = 59;
                    break;
                case 70:
                    base = 37;
                    break;
                case 71:
                    base = 39;
                    break;
                case 72:
                    base = 4;
                    break;
                case 73:
                    base = 230;
                    break;
                case 74:
                    base = 217;
                    break;
                case 75:
                    base = 105;
                    break;
                case 76:
                    base = 79;
                    break;
                case 77:
                    base = 254;
                    break;
                case 78:
                    base = 11;
                    break;
                case 79:
                    base = 245;
                    break;
                case 80:
                    base = 241;
                    break;
                case 81:
                    base = 3;
                    break;
                case 82:
                    base = 51;
                    break;
                case 83:
                    base = 229;
                    break;
                case 84:
                    base = 69;
                    break;
                case 85:
                    base = 111;
                    break;
                case 86:
                    base = 26;
                    break;
                case 87:
                    base = 76;
                    break;
                case 88:
                    base = 6;
                    break;
                case 89:
                    base = 187;
                    break;
                case 90:
                    base = 161;
                    break;
                case 91:
                    base = 221;
                    break;
                case 92:
                    base = 249;
                    break;
                case 93:
                    base = 97;
                    break;
                case 94:
                    base = 250;
                    break;
                case 95:
                    base = 75;
                    break;
                case 96:
                    base = 169;
                    break;
                case 97:
                    base = 49;
                    break;
                case 98:
                    base = 248;
                    break;
                case 99:
                    base = 34;
                    break;
                case 100:
                    base = 216;
                    break;
                case 101:
                    base = 255;
                    break;
                case 102:
                    base = 130;
                    break;
                case 103:
                    base = 237;
                    break;
                case 104:
                    base = 185;
                    break;
                case 105:
                    base = 8;
                    break;
                case 106:
                    base = 147;
                    break;
                case 107:
                    base = 82;
                    break;
                case 108:
                    base = 206;
                    break;
                case 109:
                    base = 172;
                    break;
                case 110:
                    base = 148;
                    break;
                case 111:
                    base = 72;
                    break;
                case 112:
                    base = 40;
                    break;
                case 113:
                    base = 228;
                    break;
                case 114:
                    base = 20;
                    break;
                case 115:
                    base = 155;
                    break;
                case 116:
                    base = 128;
                    break;
                case 117:
                    base = 208;
                    break;
                case 118:
                    base = 14;
                    break;
                case 119:
                    base = 166;
                    break;
                case 120:
                    base = 86;
                    break;
                case 121:
                    base = 162;
                    break;
                case 122:
                    base = 146;
                    break;
                case 123:
                    base = 101;
                    break;
                case 124:
                    base = 53;
                    break;
                case 125:
                    base = 32;
                    break;
                case 126:
                    base = 38;
                    break;
                case 127:
                    base = 13;
                    break;
                case 128:
                    base = 179;
                    break;
                case 129:
                    base = 234;
                    break;
                case 130:
                    base = 224;
                    break;
                case 131:
                    base = 200;
                    break;
                case 132:
                    base = 102;
                    break;
                case 133:
                    base = 18;
                    break;
                case 134:
                    base = 99;
                    break;
                case 135:
                    base = 141;
                    break;
                case 136:
                    base = 121;
                    break;
                case 137:
                    base = 131;
                    break;
                case 138:
                    base = 226;
                    break;
                case 139:
                    base = 96;
                    break;
                case 140:
                    base = 55;
                    break;
                case 141:
                    base = 93;
                    break;
                case 142:
                    base = 142;
                    break;
                case 143:
                    base = 84;
                    break;
                case 144:
                    base = 170;
                    break;
                case 145:
                    base = 73;
                    break;
                case 146:
                    base = 225;
                    break;
                case 147:
                    base = 74;
                    break;
                case 148:
                    base = 44;
                    break;
                case 149:
                    base = 125;
                    break;
                case 150:
                    base = 156;
                    break;
                case 151:
                    base = 33;
                    break;
                case 152:
                    base = 61;
                    break;
                case 153:
                    base = 182;
                    break;
                case 154:
                    base = 118;
                    break;
                case 155:
                    base = 212;
                    break;
                case 156:
                    base = 186;
                    break;
                case 157:
                    base = 90;
                    break;
                case 158:
                    base = 219;
                    break;
                case 159:
                    base = 78;
                    break;
                case 160:
                    base = 65;
                    break;
                case 161:
                    base = 199;
                    break;
                case 162:
                    base = 35;
                    break;
                case 163:
                    base = 218;
                    break;
                case 164:
                    base = 184;
                    break;
                case 165:
                    base = 106;
                    break;
                case 166:
                    base = 201;
                    break;
                case 167:
                    base = 239;
                    break;
                case 168:
                    base = 223;
                    break;
                case 169:
                    base = 176;
                    break;
                case 170:
                    base = 202;
                    break;
                case 171:
                    base = 23;
                    break;
                case 172:
                    base = 103;
                    break;
                case 173:
                    base = 21;
                    break;
                case 174:
                    base = 123;
                    break;
                case 175:
                    base = 110;
                    break;
                case 176:
                    base = 29;
                    break;
                case 177:
                    base = 25;
                    break;
                case 178:
                    base = 95;
                    break;
                case 179:
                    base = 195;
                    break;
                case 180:
                    base = 48;
                    break;
                case 181:
                    base = 22;
                    break;
                case 182:
                    base = 209;
                    break;
                case 183:
                    base = 157;
                    break;
                case 184:
                    base = 137;
                    break;
                case 185:
                    base = 50;
                    break;
                case 186:
                    base = 68;
                    break;
                case 187:
                    base = 232;
                    break;
                case 188:
                    base = 171;
                    break;
                case 189:
                    base = 190;
                    break;
                case 190:
                    base = 42;
                    break;
                case 191:
                    base = 197;
                    break;
                case 192:
                    base = 180;
                    break;
                case 193:
                    base = 246;
                    break;
                case 194:
                    base = 138;
                    break;
                case 195:
                    base = 60;
                    break;
                case 196:
                    base = 66;
                    break;
                case 197:
                    base = 43;
                    break;
                case 198:
                    base = 150;
                    break;
                case 199:
                    base = 88;
                    break;
                case 200:
                    base = 119;
                    break;
                case 201:
                    base = 134;
                    break;
                case 202:
                    base = 253;
                    break;
                case 203:
                    base = 204;
                    break;
                case 204:
                    base = 192;
                    break;
                case 205:
                    base = 62;
                    break;
                case 206:
                    base = 1;
                    break;
                case 207:
                    base = 143;
                    break;
                case 208:
                    base = 210;
                    break;
                case 209:
                    base = 174;
                    break;
                case 210:
                    base = 124;
                    break;
                case 211:
                    base = 31;
                    break;
                case 212:
                    base = 56;
                    break;
                case 213:
                    base = 57;
                    break;
                case 214:
                    base = 178;
                    break;
                case 215:
                    base = 41;
                    break;
                case 216:
                    base = 52;
                    break;
                case 217:
                    base = 100;
                    break;
                case 218:
                    base = 243;
                    break;
                case 219:
                    base = 159;
                    break;
                case 220:
                    base = 28;
                    break;
                case 221:
                    base = 98;
                    break;
                case 222:
                    base = 45;
                    break;
                case 223:
                    base = 2;
                    break;
                case 224:
                    base = 175;
                    break;
                case 225:
                    base = 64;
                    break;
                case 226:
                    base = 196;
                    break;
                case 227:
                    base = 67;
                    break;
                case 228:
                    base = 194;
                    break;
                case 229:
                    base = 188;
                    break;
                case 230:
                    base = 247;
                    break;
                case 231:
                    base = 193;
                    break;
                case 232:
                    base = 154;
                    break;
                case 233:
                    base = 30;
                    break;
                case 234:
                    base = 158;
                    break;
                case 235:
                    base = 81;
                    break;
                case 236:
                    base = 126;
                    break;
                case 237:
                    base = 191;
                    break;
                case 238:
                    base = 83;
                    break;
                case 239:
                    base = 244;
                    break;
                case 240:
                    base = 63;
                    break;
                case 241:
                    base = 165;
                    break;
                case 242:
                    base = 167;
                    break;
                case 243:
                    base = 207;
                    break;
                case 244:
                    base = 227;
                    break;
                case 245:
                    base = 238;
                    break;
                case 246:
                    base = 36;
                    break;
                case 247:
                    base = 129;
                    break;
                case 248:
                    base = 87;
                    break;
                case 249:
                    base = 17;
                    break;
                case 250:
                    base = 236;
                    break;
                case 251:
                    base = 24;
                    break;
                case 252:
                    base = 220;
                    break;
                case 253:
                    base = 91;
                    break;
                case 254:
                    base = 46;
                    break;
                default:
                    base = 71;
            }

            int key0 = base;
            // The even key is the low byte of second minus the base, wrapped into 0 to 255. For
            // example, second = -10151 has low byte 0x59 = 89, so with a base of 100 the key would
            // be 89 - 100 + 256 = 245.
            int evenKey = (second & 0xff) - key0;
            if (evenKey < 0) {
                evenKey += 256;
            }

            // The odd key uses the second byte of second in the same way. For -10151 that byte is
            // 0xD8 = 216, so with a base of 100 the key would be 116.
            int oddKey = ((second & 0xffff) >>> 8) - key0;
            if (oddKey < 0) {
                oddKey += 256;
            }

            // Even and odd positions form two separate chains, each with its own key, and position
            // 0 is decoded too.
            for (int i = 0; i < chars.length; ++i) {
                if (i % 2 == 0) {
                    chars[i] = (char) (chars[i] ^ evenKey);
                    // The key rotates right by three within eight bits and is then XORed with the
                    // just-decoded character. For example, 245 rotates to 190. Because each key
                    // depends on earlier decoded characters of the same parity, decoding has to go
                    // from index 0 upward.
                    evenKey = ((evenKey >>> 3) | (evenKey << 5)) ^ chars[i];
                    // Masking drops the bits shifted above the low byte, so the key stays within 0
                    // to 255 for the next character.
                    evenKey &= 255;
                } else {
                    chars[i] = (char) (chars[i] ^ oddKey);
                    oddKey = ((oddKey >>> 3) | (oddKey << 5)) ^ chars[i];
                    oddKey &= 255;
                }
            }

            // Storing the interned text means later calls for this slot skip decoding and return
            // the same instance. For example, the hover and signature help calls both receive it.
            cache[slot] = new String(chars).intern();
        }

        return cache[slot];
    }
}
