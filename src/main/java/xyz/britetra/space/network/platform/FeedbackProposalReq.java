/*
 * Gson request body for a feedback proposal sent to the platform. It carries the feedback text,
 * the contact details, the uploaded image URLs and the user's domain.
 */
package xyz.britetra.space.network.platform;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import xyz.britetra.space.interfaces.BritetraKeep;

public class FeedbackProposalReq implements Serializable, BritetraKeep {
    // 用户提问意见
    @SerializedName(value = "content")
    public String content;

    // 邮箱
    @SerializedName(value = "email")
    public String email;

    // 电话
    @SerializedName(value = "phoneNumber")
    public String phoneNumber;

    /**
     * Holds URLs of files that were uploaded before the proposal is sent.
     */
    @SerializedName(value = "imageUrls")
    public List<String> imageUrls;

    /**
     * Left null when the sender finds no domain; Gson then omits the key.
     */
    @SerializedName(value = "userDomain")
    public String userDomain;

    /**
     * Starts with an empty list, so a proposal without images serializes as an empty array instead
     * of dropping the key.
     */
    public FeedbackProposalReq() {
        this.imageUrls = new ArrayList<>();
    }

    @Override
    public String toString() {
        return "FeedbackProposalReq{" +
                "content='" + content + '\'' +
                ", email='" + email + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                ", imageUrls=" + imageUrls +
                ", userDomain=" + userDomain +
                '}';
    }
}
