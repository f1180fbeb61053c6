/*
 * Wraps the given array in an ArrayIterator starting at index zero.
 */
package app.kotlin

fun <T> iterator(array: Array<T>): Iterator<T> = ArrayIterator(array)
