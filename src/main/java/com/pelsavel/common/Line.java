package com.pelsavel.common;

/**
 * 线
 */

public class Line {
    /**
     * 斜率
     */
    public double slope;

    /**
     * 截距
     */
    public double offset;
}
