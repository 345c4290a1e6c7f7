/*
 * A single callback that web service calls report back through. A caller checks isSuccess before
 * casting result to the type its call returns.
 */
package com.calriria.lifepics.webservices;

/**
 * Callback for every LifePicsWebService call: the success flag, the call's result (its type
 * depends on the call), the Error when one was made, and a message.
 */
public interface LifePicsWebServiceResponse {

    void resultHandler(boolean isSuccess, Object result,
            com.calriria.lifepics.webservices.entities.Error error, String message);
}
