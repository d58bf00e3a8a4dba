/*
 * Getters only: token and expiresAt stay null and 0 unless a deserializer fills the fields.
 */
package com.torlalia.smartoffice;

/**
 * The backend's token and its expiry, in milliseconds since the epoch.
 */
public class LoginResponse {
    private String token;
    private long expiresAt;

    public String getToken() {
        return token;
    }

    public long getExpiresAt() {
        return expiresAt;
    }
}
