// Stand-in for the in-app billing helper: the app only declares a field of this type, so it has no
// members and buys nothing.
package com.caltefen.billing.util;

public class IabHelper {
}
