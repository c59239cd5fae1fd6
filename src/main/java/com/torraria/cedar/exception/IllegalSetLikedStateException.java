/*
 * Unchecked exception whose message reads "Cannot set liked state, no track playing".
 */
package com.torraria.cedar.exception;

public class IllegalSetLikedStateException extends IllegalActionException {

    public IllegalSetLikedStateException() {
        super("set liked state, no track playing");
    }
}
