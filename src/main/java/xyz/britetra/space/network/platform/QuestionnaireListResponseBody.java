package xyz.britetra.space.network.platform;

import java.util.List;

import xyz.britetra.space.interfaces.BritetraKeep;
import xyz.britetra.space.network.files.BaseResponseBody;

/**
 * One page of the platform's questionnaires.
 */
public class QuestionnaireListResponseBody extends BaseResponseBody {
    public Results results;

    public static class Results implements BritetraKeep {
        public List<Questionnaire> list;
        public QuestionnairePageInfo pageInfo;
    }

    /**
     * A questionnaire: content is the URL of its page, state one of "not_start", "in_process",
     * "completed" and "has_end", and the times ISO date-times.
     */
    public static class Questionnaire implements BritetraKeep {
        private String title;
        private String content;
        private String state;
        private String startAt;
        private String endAt;

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }

        public String getState() {
            return state;
        }

        public String getStartAt() {
            return startAt;
        }

        public String getEndAt() {
            return endAt;
        }
    }

    /**
     * The page answered and the total number of pages.
     */
    public static class QuestionnairePageInfo implements BritetraKeep {
        private int page;
        private long total;

        public int getPage() {
            return page;
        }

        public long getTotal() {
            return total;
        }
    }
}
