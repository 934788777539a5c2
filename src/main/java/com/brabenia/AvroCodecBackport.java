/*
 * Declares an empty final class with no fields or methods.
 */
package com.brabenia;

public final class AvroCodecBackport {}
