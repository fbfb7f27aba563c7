/*
 * Receives one message request's outcome, either the parsed body or an error text.
 */
package xyz.britetra.space.network.messages;

public interface MessageDetailCallback {

    void onResult(GetMessageResponseBody result);

    void onError(String errorMessage);

}
