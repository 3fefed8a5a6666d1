package com.jallato.iemaker2.webservice.response;

/**
 * Reply to pad.login. It is also saved whole as JSON (FastData user info) and read back at start.
 */
public class LoginResponse extends BaseResponse {
    private String token;
    private String email;
    private String name;
    /** Avatar image URL. */
    private String img;

    public String getToken() {
        return token;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getImg() {
        return img;
    }
}
