package com.jallato.iemaker2.webservice.response;

/**
 * Reply to pad.register; success carries no data.
 */
public class RegisterResponse extends BaseResponse {
}
