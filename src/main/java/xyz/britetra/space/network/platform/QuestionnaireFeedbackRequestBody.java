/*
 * Gson model of a questionnaire answer record. An outer envelope holds the action, the object
 * type, the id and the creation time. A nested payload holds the answer itself with its survey and
 * answer ids, the respondent's open id, and start and end times. Every field is private and is
 * reached through a getter and setter. The SerializedName values map the fields to snake_case JSON
 * keys such as created_at and survey_id.
 */
package xyz.britetra.space.network.platform;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import xyz.britetra.space.interfaces.BritetraKeep;

public class QuestionnaireFeedbackRequestBody implements Serializable, BritetraKeep {
    @SerializedName(value = "action")
    private String action;

    /**
     * Kept as the raw JSON string, so no date parsing or time zone handling happens in this class.
     */
    @SerializedName(value = "created_at")
    private String createdAt;

    /**
     * The JSON key is id but the Java name is uuid. Only the annotation ties them together, so
     * renaming the field in Java does not change the wire format.
     */
    @SerializedName(value = "id")
    private String uuid;

    @SerializedName(value = "object")
    private String object;

    @SerializedName(value = "payload")
    private QuestionnairePayload payload;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getObject() {
        return object;
    }

    public void setObject(String object) {
        this.object = object;
    }

    public QuestionnairePayload getPayload() {
        return payload;
    }

    public void setPayload(QuestionnairePayload payload) {
        this.payload = payload;
    }

    @Override
    public String toString() {
        return "QuestionnaireFeedbackRequestBody{" +
                "action='" + action + '\'' +
                ", createdAt='" + createdAt + '\'' +
                ", uuid='" + uuid + '\'' +
                ", object='" + object + '\'' +
                ", payload=" + payload +
                '}';
    }

    /**
     * Static nested class, so Gson can build it without an enclosing instance.
     */
    public static class QuestionnairePayload implements Serializable, BritetraKeep {

        /**
         * Declared as Object, so Gson builds whatever the JSON holds: maps, lists, strings,
         * booleans or numbers. Numbers read this way come back as Double, so a 5 in the JSON
         * becomes 5.0.
         */
        @SerializedName(value = "answer")
        private Object answer;

        /**
         * A boxed Long, so an absent answer_id stays null rather than turning into 0.
         */
        @SerializedName(value = "answer_id")
        private Long answerId;

        @SerializedName(value = "ended_at")
        private String endedAt;

        @SerializedName(value = "openid")
        private String openId;

        /**
         * Like ended_at, stored as the raw string from the JSON without being parsed.
         */
        @SerializedName(value = "started_at")
        private String startedAt;

        @SerializedName(value = "survey_id")
        private Long surveyId;

        public Object getAnswer() {
            return answer;
        }

        public void setAnswer(Object answer) {
            this.answer = answer;
        }

        public Long getAnswerId() {
            return answerId;
        }

        public void setAnswerId(Long answerId) {
            this.answerId = answerId;
        }

        public String getEndedAt() {
            return endedAt;
        }

        public void setEndedAt(String endedAt) {
            this.endedAt = endedAt;
        }

        public String getOpenId() {
            return openId;
        }

        public void setOpenId(String openId) {
            this.openId = openId;
        }

        public String getStartedAt() {
            return startedAt;
        }

        public void setStartedAt(String startedAt) {
            this.startedAt = startedAt;
        }

        public Long getSurveyId() {
            return surveyId;
        }

        public void setSurveyId(Long surveyId) {
            this.surveyId = surveyId;
        }

        /**
         * surveyId is printed inside quotes like the string fields, and a null value prints as
         * 'null'.
         */
        @Override
        public String toString() {
            return "QuestionnairePayload{" +
                    "answer=" + answer +
                    ", answerId=" + answerId +
                    ", endedAt='" + endedAt + '\'' +
                    ", openId='" + openId + '\'' +
                    ", startedAt='" + startedAt + '\'' +
                    ", surveyId='" + surveyId + '\'' +
                    '}';
        }
    }
}
