/*
 * Unchecked exception whose message reads "Cannot play, tracks not loaded".
 */
package com.torraria.cedar.exception;

public class IllegalPlayException extends IllegalActionException {

    public IllegalPlayException() {
        super("play, tracks not loaded");
    }
}
