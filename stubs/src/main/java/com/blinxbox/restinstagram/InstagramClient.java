// Stand-in for the Instagram client library (com.blinxbox), which is not served in a form these
// files can use and whose service cannot be reached here.
package com.blinxbox.restinstagram;

public interface InstagramClient {

    public <T> InstagramCollection<T> fetchCollection(String endpoint, Class<T> type);
}
