/*
 * Empty class with no fields, methods or behavior of its own.
 */
package com.torvano.im.socket;

public class MatchPhoneListener
{
}
