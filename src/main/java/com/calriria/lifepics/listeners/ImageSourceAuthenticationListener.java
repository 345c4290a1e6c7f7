/*
 * Receives one boolean from an image source's sign-in: true when the source is now signed in.
 */
package com.calriria.lifepics.listeners;

/**
 * Told whether an image source's sign-in succeeded.
 */
public interface ImageSourceAuthenticationListener {
    void hasAuthentication(boolean isAuthenticated);
}
