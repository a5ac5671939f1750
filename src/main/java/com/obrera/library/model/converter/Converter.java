/*
 * Generic one-way conversion from an input type to an output type; implementations may throw any
 * exception.
 */
package com.obrera.library.model.converter;

public interface Converter<I, O> {
	O convert(I input) throws Exception;
}
