package com.ibm.org.omg.CORBA.ValueDefPackage;

/**
 * The description of a value type that a code base hands out.
 */
public final class FullValueDescription {
}
