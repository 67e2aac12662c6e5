package com.welredor.android.identify

import com.welredor.android.context.PlatformProvider
import com.welredor.android.identify.api.IdentifyApi
import com.welredor.android.identify.api.model.IdentifyBody
import com.welredor.android.identify.db.AliasDao
import com.welredor.android.identify.db.model.AliasEntity
import com.welredor.android.identify.db.model.AliasInfo
import com.welredor.android.network.NetworkErrorHandler
import com.welredor.android.thirdparty.ThirdPartyDataProcessor
import io.reactivex.Completable
import io.reactivex.Single

/**
 * Sends the user's aliases to the server's identify, which answers with the user's id (the same
 * for every alias it has seen together) and the third-party data it holds for the user.
 */
@Suppress("LongParameterList")
internal class AliasPublisher(
    private val api: IdentifyApi,
    private val storage: AliasStorage,
    private val userIdProvider: UserIdProvider,
    private val aliasDao: AliasDao,
    private val thirdPartyDataProcessor: ThirdPartyDataProcessor,
    private val platformProvider: PlatformProvider,
    private val networkErrorHandler: NetworkErrorHandler
) {
    fun publishFirst(): Single<List<AliasInfo>> =
        storage.aliases.firstOrError().flatMap { aliases -> identify(aliases).toSingleDefault(aliases) }

    /** Identifies again whenever the aliases differ from [published]. */
    fun publishChanges(published: List<AliasInfo>): Completable =
        storage.aliases.startWith(published).distinctUntilChanged().skip(1).switchMapCompletable(::identify)

    private fun identify(aliases: List<AliasInfo>): Completable =
        api.identify(IdentifyBody(userIdProvider.currentUserId, aliases))
            .compose(networkErrorHandler.retryWhenConnected())
            .doOnSuccess { response ->
                userIdProvider.setUserId(response.welredorId)
                thirdPartyDataProcessor.update(response.welredorId, response.thirdPartyData)
                // Their properties are sent by AliasPropertiesPublisher.
                aliasDao.insertAliases(*aliases.map {
                    AliasEntity(it.tag, it.identity, response.welredorId, mapOf("platform" to platformProvider.platform.name, "tag" to it.tag), false)
                }.toTypedArray())
            }
            .ignoreElement()
}
