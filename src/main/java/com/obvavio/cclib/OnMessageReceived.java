/*
 * Single-method callback whose implementers refresh their message view when it is called.
 */
package com.obvavio.cclib;

public interface OnMessageReceived
{
    void refreshMessageView();
}
