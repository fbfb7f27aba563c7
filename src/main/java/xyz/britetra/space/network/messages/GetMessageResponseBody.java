package xyz.britetra.space.network.messages;

import xyz.britetra.space.network.files.BaseResponseBody;

/**
 * The mailbox's answer to a message page request.
 */
public class GetMessageResponseBody extends BaseResponseBody {
    private GetMessageResponseResult results;

    public GetMessageResponseResult getResults() {
        return results;
    }
}
