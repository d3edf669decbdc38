// Stand-in for Play services' API marker (passed to GoogleApiClient.Builder.addApi).
package com.google.android.gms.common.api;

public final class Api {
}
