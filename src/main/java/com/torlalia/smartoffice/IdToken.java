/*
 * Holds one immutable Google ID token, fixed at construction.
 */
package com.torlalia.smartoffice;

/**
 * Login body: the Google ID token.
 */
public class IdToken {
    private final String idToken;

    public IdToken(String idToken) {
        this.idToken = idToken;
    }
}
