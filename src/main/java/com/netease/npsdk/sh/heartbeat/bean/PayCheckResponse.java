/*
 * Plain bean for the payCheck answer, filled through setters: a status, the player's age, the
 * amount already paid and the amount still payable this month. Unset fields stay 0 or null. The
 * amounts are doubles, so fractional values come through as sent, without rounding to whole units.
 */
package com.netease.npsdk.sh.heartbeat.bean;

/**
 * The answer of GameStatus/payCheck: may a minor pay this amount.
 */
public class PayCheckResponse {

    private int status;
    private String msg;
    private int age;
    private double paidAmount;
    private double monthCanPayAmount;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public double getPaidAmount() {
        return paidAmount;
    }

    public void setPaidAmount(double paidAmount) {
        this.paidAmount = paidAmount;
    }

    public double getMonthCanPayAmount() {
        return monthCanPayAmount;
    }

    public void setMonthCanPayAmount(double monthCanPayAmount) {
        this.monthCanPayAmount = monthCanPayAmount;
    }
}
