/*
 * Stores caller-supplied aliases by associating each alias's identity with its tag, in list order.
 */
package com.welredor.android.identify

import com.welredor.android.Alias

class CustomAliasProvider internal constructor(
    private val aliasStorage: AliasStorage
) {

    fun setAliases(aliases: List<Alias>) {
        aliases.forEach { aliasStorage.associateIdentity(it.identity, it.tag) }
    }
}
