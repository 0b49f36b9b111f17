/*
 * Stand-in for the MN QR scanner's callback (com.google.zxing.client.android.other), which no
 * registry serves here.
 */
package com.google.zxing.client.android.other;

import android.content.Intent;

public interface MNScanCallback {
    /** resultCode 0: "INTENT_KEY_RESULT_SUCCESS" holds the text; 1: "INTENT_KEY_RESULT_ERROR" says why. */
    void onActivityResult(int resultCode, Intent data);
}
