/*
 * Event wrapping a login response. The course fragments react to it by reloading their local
 * lists.
 */
package com.jallato.iemaker2.event;

import com.jallato.iemaker2.webservice.response.LoginResponse;

public class EventLoginInfo {

    public LoginResponse loginResponse;

    public EventLoginInfo(LoginResponse res) {
        this.loginResponse = res;
    }
}
