/*
 * Declares a serializable two-way conversion between a value of type IN and an encoded form of
 * type OUT.
 */
package com.normerix.gaia.text.util;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public interface LuceneProcSerializer<IN,OUT> extends Serializable {

    public OUT serialize(IN in) throws UnsupportedEncodingException;

    public IN deserialize(OUT out) throws UnsupportedEncodingException ;
}
