package oracle.dbtools.http.errors;

/**
 * A failure has occurred after the server has begun sending the client a response for a recent request. At this point
 * the user can not replay a request as it is likely half of the response is already sent to the client. 
 *
 */
public interface NonReplayableRequestFailure {

}
