/*
 * Gson-mapped authorization reply: a status code, a message, and a nested payload whose snake_case
 * JSON keys map to camelCase warrant fields.
 */
package com.beltelin.ssound.entity;

import com.google.gson.annotations.SerializedName;

public class WarrantEntity {
    public int code; //状态码
    public String message; //信息
    public WarrantDetailEntity data; //返回数据

    public static class WarrantDetailEntity{
        @SerializedName("warrant_id")
        public String warrantId;// 权证
        @SerializedName("expire_at")
        public long expireAt; //过期时间
    }
}
