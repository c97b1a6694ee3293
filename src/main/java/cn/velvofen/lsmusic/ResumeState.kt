/*
 * Holds a song list, an index into it and a Long position.
 */
package cn.velvofen.lsmusic

data class ResumeState(val songs:List<Song>,val index:Int,val position:Long)
