// Stand-in for the Facebook SDK's HttpMethod (the SDK is not on this machine): the Graph API
// request methods the callers use.
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
