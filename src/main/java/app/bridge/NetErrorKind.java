/*
 * Lists four network failure categories: offline, server, timeout and SSL.
 */
package app.bridge;

public enum NetErrorKind { OFFLINE, SERVER, TIMEOUT, SSL }
