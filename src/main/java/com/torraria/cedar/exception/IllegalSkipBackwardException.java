/*
 * Unchecked exception whose message reads "Cannot skip backwards", built by its parent.
 */
package com.torraria.cedar.exception;

public class IllegalSkipBackwardException extends IllegalActionException {

    public IllegalSkipBackwardException() {
        super("skip backwards");
    }
}
