// Stand-in for Play Services sign-in (see README).
package com.google.android.gms.common.api;

public class Api<O> {
}
