package com.ibm.org.omg.SendingContext;

/**
 * The code base of a sending context, where a receiver looks up value type descriptions.
 */
public interface CodeBase {
}
