package com.obnetra.android.utilities;

/**
 * A web sign-in token with its lifetime in seconds and the time it was received.
 */
public class AuthToken {

    private final String token;

    private final int ttl;

    private final long receivedAt;

    public AuthToken(String token, int ttl) {
        this(token, ttl, System.currentTimeMillis());
    }

    public AuthToken(String token, int ttl, long receivedAt) {
        this.token = token;
        this.ttl = ttl;
        this.receivedAt = receivedAt;
    }

    public String getToken() {
        return token;
    }

    public int getTTL() {
        return ttl;
    }

    public long getReceivedAt() {
        return receivedAt;
    }

    /**
     * @return true while there is a token and its ttl has not run out
     */
    public boolean isValid() {
        return token != null && System.currentTimeMillis() < receivedAt + ttl * 1000L;
    }
}
