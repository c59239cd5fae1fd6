/*
 * Unchecked exception whose message reads "Cannot tune, tuning disabled for this station".
 */
package com.torraria.cedar.exception;

public class IllegalTuningException extends IllegalActionException {

    public IllegalTuningException() {
        super("tune, tuning disabled for this station");
    }
}
