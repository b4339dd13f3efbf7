/*
 * Pairs a day's Date with a state code. The date is fixed at construction, while setState lets the
 * state change afterwards.
 */
package com.pelsavel.ksts.data;

import java.util.Date;

/**
 * 某一天的行驶状态, 状态值见 DBHelper 的 TRAVEL_* 常量
 */
public class TravelBean {

    private Date date;

    private int state;

    public TravelBean(Date date, int state) {
        this.date = date;
        this.state = state;
    }

    public Date getDate() {
        return date;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
