/*
 * Type-definition action that, once called on the event dispatch thread, hands the project to the
 * ServerManager it was built with.
 */
package dev.j_a.ide.lsp.features.typeDefinition;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.util.concurrency.ThreadingAssertions;

import dev.ide.lsp.impl.ServerManager;

final class ServerTypeDefinitionAction implements TypeDefinitionAction {
    private final ServerManager serverManager;

    public ServerTypeDefinitionAction(ServerManager serverManager) {
        this.serverManager = serverManager;
    }

    public final ServerManager getServerManager() {
        return serverManager;
    }

    @Override
    public void performAction(Project project, Editor editor) {
        // Fails fast when called off the event dispatch thread, before any server work is started.
        ThreadingAssertions.assertEventDispatchThread();
        this.serverManager.execute(project, true);
    }
}
