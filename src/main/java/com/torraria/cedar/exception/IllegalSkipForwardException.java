/*
 * Unchecked exception whose message reads "Cannot skip forward", built by its parent.
 */
package com.torraria.cedar.exception;

public class IllegalSkipForwardException extends IllegalActionException {

    public IllegalSkipForwardException() {
        super("skip forward");
    }
}
