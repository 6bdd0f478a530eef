// Stand-in for the Millennial Media ad request: carries nothing, no ad is asked for.
package com.millennialmedia.android;

public class MMRequest {
}
