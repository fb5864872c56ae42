package org.allenex.index;

/**
 * Index administration request between client and server
 */
public interface IndexAdminRequest {
}
