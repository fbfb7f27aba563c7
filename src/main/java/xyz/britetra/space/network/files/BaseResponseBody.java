package xyz.britetra.space.network.files;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The fields every box and platform reply carries: a numeric and a text code, a message and the
 * request id.
 */
public class BaseResponseBody implements Serializable {
    @SerializedName("codeInt")
    public Integer codeInt;
    @SerializedName("code")
    public String code;
    @SerializedName("message")
    public String message;
    @SerializedName("requestId")
    public String requestId;
}
