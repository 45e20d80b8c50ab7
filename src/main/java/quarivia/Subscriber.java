package quarivia;

/**
 * The presence and BLF subscriptions of the account.
 */
class Subscriber
{
    /**
     * The subscribed peers; reset empties the list.
     */
    java.util.List<String> peers = new java.util.ArrayList<String>();

    /** Drops every subscription, so they are made anew. */
    void reset()
    {
        peers.clear();
    }
}
