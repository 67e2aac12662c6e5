/*
 * AliasProvider under the fixed tag "default"; setIdentity passes the identity straight to
 * setAlias.
 */
package com.welredor.android.identify

import com.welredor.android.identity.AliasProvider

class DefaultAliasProvider : AliasProvider(TAG) {
    fun setIdentity(identity: String) {
        setAlias(identity)
    }

    companion object {
        private const val TAG = "default"
    }
}
