/*
 * Prunes a directory in two passes: regular files found recursively that are older than maxAge
 * milliseconds are deleted, then, if the rest still exceed cacheSizeMb, the least recently
 * modified are deleted until the total fits.
 */
package com.unity3d.services.core.network.domain

import java.io.File

class CleanupDirectory {

    operator fun invoke(directory: File, cacheSizeMb: Int, maxAge: Long) {
        require(directory.exists() && directory.isDirectory) {
            "Directory does not exist or is not a directory: $directory"
        }

        // Lazy sequence, so each sumOf and partition walks the directory again.
        val cachedFiles = directory.walk().filter { it.isFile }

        val totalSize = cachedFiles.sumOf { file -> file.length() }

        val currentTime = System.currentTimeMillis()

        var oversizeFilesToDelete = listOf<File>()

        val (oldFilesToDelete, recentFiles) = cachedFiles.partition { file ->
            file.lastModified() + maxAge < currentTime
        }

        val oldFilesSize = oldFilesToDelete.sumOf { file -> file.length() }

        val filesSize = totalSize - oldFilesSize

        oldFilesToDelete.forEach { file ->
            file.delete()
        }

        val maxTotalSize = (cacheSizeMb * 1024 * 1024).toLong()

        // Example: 10 MB left, 8 MB limit, oldest files 1 MB then 3 MB: scan yields (10,[]),
        // (9,[a]), (6,[a,b]), so both go; if no step fits, every recent file is deleted.
        if (filesSize > maxTotalSize) {
            // Delete the oldest recent files until the remaining size fits the limit
            val (_, filesToDelete) = recentFiles
                .asSequence()
                .sortedBy { it.lastModified() }
                .scan(filesSize to listOf<File>()) { (currentSize, filesToDelete), file ->
                    (currentSize - file.length()) to (filesToDelete + file)
                }
                .firstOrNull { (currentSize) ->
                    currentSize <= maxTotalSize
                }
                ?: (filesSize to recentFiles)

            oversizeFilesToDelete = filesToDelete
        }

        oversizeFilesToDelete.forEach { file ->
            file.delete()
        }
    }
}
