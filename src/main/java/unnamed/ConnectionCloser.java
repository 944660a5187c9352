/*
 * Runs as its own thread to shut down an HttpFetcher session: cancels a running request, empties
 * the request queue while holding its lock, then closes and nulls the connection and input stream.
 */
package unnamed;

class ConnectionCloser extends Thread
{

    ConnectionCloser(HttpFetcher httpfetcher)
    {
        session = httpfetcher;
    }

    public void run()
    {
        if(HttpFetcher.isRunning(session))
            session.cancelRequest(-1);
        synchronized(HttpFetcher.getRequestQueue(session))
        {
            HttpFetcher.getRequestQueue(session).removeAllElements();
        }
        try
        {
            if(null != HttpFetcher.getConnection(session))
            {
                HttpFetcher.getConnection(session).close();
                HttpFetcher.setConnection(session, null);
            }
            // Reached only if the connection closed without throwing; any exception ends the
            // cleanup silently.
            if(null != HttpFetcher.getInputStream(session))
            {
                HttpFetcher.getInputStream(session).close();
                HttpFetcher.setInputStream(session, null);
            }
        }
        catch(Exception _ex) { }
    }

    private final HttpFetcher session;
}
