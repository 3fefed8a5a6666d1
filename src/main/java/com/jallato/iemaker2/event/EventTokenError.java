/*
 * Event holding a token string. Receivers stop their loading indicators and open the login screen.
 */
package com.jallato.iemaker2.event;

public class EventTokenError {

    public String token;
}
