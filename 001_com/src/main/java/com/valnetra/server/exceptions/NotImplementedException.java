/*
 * Unchecked exception with no members, so only the default constructor with no message exists.
 */
package com.valnetra.server.exceptions;

public class NotImplementedException extends RuntimeException {

}
