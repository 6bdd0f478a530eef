// Stand-in for the Facebook SDK 3.x sign-in service: the reply of a graph request.
package com.facebook;

/**
 * Empty, where the SDK's Response also carries the graph object, the error and the connection.
 */
public class Response {
}
