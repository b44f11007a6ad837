// Stand-in for the Tapjoy SDK's TJActionRequest (the SDK is not on this machine): a purchase or
// reward request made by placement content; the blank content here makes none.
package com.tapjoy;

/**
 * Empty here; Tapjoy's has completed() and cancelled().
 */
public interface TJActionRequest {
}
