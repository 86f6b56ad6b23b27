/*
 * Describes one file attached to a user: its path, its kind, whether it is stored locally, a
 * remote id and an optional video path. Equality and hashCode both depend only on remoteId and
 * filePath, so they stay consistent.
 */
package io.veldetro.software.brilic.models

class UserFile(
        var filePath: String?,
        var fileType: UserFile.Type,
        var isLocal: Boolean,
        var remoteId:Int=0,
        var videoPath:String?=null
) {

    override fun equals(other: Any?): Boolean {
        if (other is UserFile) {
            if(other.remoteId==this.remoteId && other.filePath == this.filePath){
                return true
            }
        }
        return false
    }

    override fun hashCode(): Int = 31 * remoteId + (filePath?.hashCode() ?: 0)

    enum class Type {
        VIDEO,
        IMAGE,
        AVATAR
    }
}
