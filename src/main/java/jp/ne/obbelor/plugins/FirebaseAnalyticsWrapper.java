/*
 * Declares private static analytics hooks with empty bodies, so initializing and logging an Amazon
 * purchase do nothing here.
 */
package jp.ne.obbelor.plugins;

import androidx.annotation.NonNull;

class FirebaseAnalyticsWrapper {

    @SuppressWarnings("unused")
    private static void initialize() {
    }

    @SuppressWarnings("unused")
    private static void loggingInAppPurchaseAmazon(@NonNull String productString, @NonNull String currencyCode, double price) {
    }
}
