// Stand-in for Google Mobile Ads' InitializationStatus: carries nothing.
package com.google.android.gms.ads.initialization;

/**
 * Declares nothing, while the library's has getAdapterStatusMap.
 */
public interface InitializationStatus {
}
