/*
 * Exception that carries only a text message, with no cause or status code.
 */
package pl.veldatro.przystanek.data

class HttpException(message: String) : Exception(message)
