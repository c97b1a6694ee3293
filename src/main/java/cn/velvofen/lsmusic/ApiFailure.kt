/*
 * Exception that carries a numeric status code alongside its message text.
 */
package cn.velvofen.lsmusic

class ApiFailure(val status: Int, message: String) : Exception(message)
