/*
 * Stand-in for FastBle's error type (see BleManager).
 */
package com.clj.fastble.exception;

public class BleException extends Exception {

    public BleException(String message) {
        super(message);
    }
}
