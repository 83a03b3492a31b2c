// Stand-in for a Play services Api token, as passed to GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

public final class Api {
}
