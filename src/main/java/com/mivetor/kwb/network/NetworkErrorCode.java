/*
 * Shared integer result codes for network responses, where 0 means success.
 */
package com.mivetor.kwb.network;

public class NetworkErrorCode {
    public static final int NETWORK_RESPONSE_OK = 0;

    public static final int NETWORK_ERROR_TOKEN_EXPIRED = 401;

    public static final int NETWORK_ERROR_CLIENT_COMMON = 100;

    public static final int NETWORK_ERROR_UNKNOWN = -100;
}
