/*
 * Base unchecked exception whose message is "Cannot " plus the subclass's text.
 */
package com.torraria.cedar.exception;

abstract class IllegalActionException extends RuntimeException {

    IllegalActionException(String concreteExceptionString) {
        super(String.format("Cannot %s", concreteExceptionString));
    }
}
