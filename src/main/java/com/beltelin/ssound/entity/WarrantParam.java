/*
 * Authorization request body; Gson uses these public field names unchanged as the JSON keys.
 */
package com.beltelin.ssound.entity;

public class WarrantParam {
    public String user_id;
    public String appid;
    public String timestamp;
    public String user_client_ip;
    public int warrant_available;
    public String request_sign; //签名
}
