/*
 * An unchecked exception that carries only a message and no cause.
 */
package com.pelsavel.common;

/**
 * 可以直接提示给用户的异常
 */

public class VException extends RuntimeException {

    public VException(String message) {
        super(message);
    }
}
