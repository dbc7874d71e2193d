/*
 * Describes a skill directory with a path-derived id, its folder name and a random per-instance
 * token.
 */
package brilato.modules.skill

import java.io.File
import java.util.UUID

class LocalSkillInfo(val baseDir: File) {

    val id: String
    val name: String
    val secretToken: String

    init {
        // Name-based UUID, so one absolute path gives the same id on every run.
        id = UUID.nameUUIDFromBytes(baseDir.absolutePath.toByteArray()).toString()
        name = baseDir.name
        secretToken = UUID.randomUUID().toString()
    }

}
