/*
 * Single-method callback interface that hands an Android Bundle to its implementer.
 */
package com.company.general;

import android.os.Bundle;

public interface BundleHandler {
    void handleBundle(Bundle bundle);
}
