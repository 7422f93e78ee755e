// Stand-in of the IntelliJ Platform's renamer (the platform is served by no registry here).
package com.intellij.refactoring.rename;

public interface Renamer {
    String getPresentableText();

    void performRename();
}
