// Stand-in of the IntelliJ Platform's virtual file system (the platform is served by no registry here):
// one VirtualFile instance per local file.
package com.intellij.openapi.vfs

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

class VirtualFile internal constructor(private val path: Path) {
    val name: String get() = path.fileName.toString()
    val extension: String? get() = name.substringAfterLast('.', "").ifEmpty { null }

    fun toNioPath(): Path = path

    override fun toString() = path.toString()
}

class LocalFileSystem private constructor() {
    private val files = ConcurrentHashMap<Path, VirtualFile>()

    fun findFileByNioFile(file: Path): VirtualFile? {
        val path = file.toAbsolutePath().normalize()
        return if (Files.exists(path)) files.computeIfAbsent(path, ::VirtualFile) else null
    }

    companion object {
        private val instance = LocalFileSystem()

        fun getInstance() = instance
    }
}
