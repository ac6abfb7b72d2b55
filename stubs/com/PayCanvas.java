package com;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the outside SMS payment SDK, which is not part of this project. It sends no SMS
 * and never charges: every order is answered at once as not paid, through SmsPay.pay with a
 * status other than 1.
 */
public class PayCanvas {
    private SmsPay smsPay;

    public PayCanvas(MIDlet midlet, SmsPay smsPay, String gameId, String channelId, String code, String appName, int width, int height, boolean option1, boolean option2) {
        this.smsPay = smsPay;
    }

    /** Asks to buy shop action actionId; the answer is always "not paid" (status 0). */
    public void order(int actionId) {
        this.smsPay.pay(0);
    }
}
