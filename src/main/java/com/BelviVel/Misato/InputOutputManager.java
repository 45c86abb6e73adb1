/*
 * Declares an empty public class with no fields or methods.
 */
package com.BelviVel.Misato;

public class InputOutputManager
{
}
