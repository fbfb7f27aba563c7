/*
 * Gson model of the platform's reply to a feedback file upload. The SerializedName annotations map
 * each field to its JSON key.
 */
package xyz.britetra.space.network.platform;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import xyz.britetra.space.interfaces.BritetraKeep;

public class FeedbackFileUploadRespBody implements Serializable, BritetraKeep {
    @SerializedName(value = "fileId")
    public String fileId;

    /**
     * This is a primitive long, so it stays 0 when the reply has no fileSize key.
     */
    @SerializedName(value = "fileSize")
    public long fileSize;

    @SerializedName(value = "fileUrl")
    public String fileUrl;

    @SerializedName(value = "origin")
    public String origin;

    @Override
    public String toString() {
        return "FeedbackFileUploadRespBody{" +
                "fileId='" + fileId + '\'' +
                ", fileSize=" + fileSize +
                ", fileUrl='" + fileUrl + '\'' +
                ", origin='" + origin + '\'' +
                '}';
    }
}
