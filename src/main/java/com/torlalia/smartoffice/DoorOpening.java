/*
 * Holds one immutable door secret, set once by the constructor.
 */
package com.torlalia.smartoffice;

/**
 * Door opening body: the secret read from the door's tag.
 */
public class DoorOpening {
    private final String secret;

    public DoorOpening(String secret) {
        this.secret = secret;
    }
}
