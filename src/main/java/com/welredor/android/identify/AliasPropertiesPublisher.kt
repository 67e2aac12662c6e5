/*
 * Sends alias properties that the DAO reports as stale to the identify API, and marks each alias
 * published once its call succeeds. publish takes the DAO's Flowable, skips empty lists, logs, and
 * splits each list into single aliases. Each alias then goes through a transformer that calls
 * setProperties and wraps the outcome in an Either. On success the alias is written back as
 * published. Failures other than IOException go to the error reporter. The returned Completable
 * drops every result, so it completes only when the DAO stream completes.
 */
package com.welredor.android.identify

import arrow.core.Either
import arrow.core.Either.Left
import arrow.core.Either.Right
import com.welredor.android.common.log
import com.welredor.android.common.mapToWelredorException
import com.welredor.android.common.model.RequestError
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.identify.api.IdentifyApi
import com.welredor.android.identify.api.model.SetPropertiesBody
import com.welredor.android.identify.api.model.SetPropertiesResponse
import com.welredor.android.identify.db.AliasDao
import com.welredor.android.identify.db.model.AliasEntity
import com.welredor.android.logging.Logger
import com.squareup.moshi.JsonAdapter
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.FlowableTransformer
import java.io.IOException

class AliasPropertiesPublisher(
    private val api: IdentifyApi,
    private val errorAdapter: JsonAdapter<RequestError>,
    private val dao: AliasDao,
    private val errorReporter: ErrorReporter,
    private val logger: Logger
) {

    /**
     * Every API failure becomes a Left inside the transformer, so one failed alias does not end
     * this stream. flatMap subscribes to each alias's call without waiting for the previous one to
     * finish.
     */
    internal fun publish(): Completable {
        return dao.stalePropertyAliases()
            .filter { it.isNotEmpty() }
            .log(logger, "Attempting to publish alias properties")
            .flatMap {
                // For example, a list of three stale aliases becomes three separate setProperties
                // calls.
                Flowable.fromIterable(it).compose(processAliasTransformer)
            }
            .ignoreElements()
    }

    /**
     * Maps each AliasEntity to exactly one Either: Right holding the API response, or Left holding
     * the mapped error.
     */
    private val processAliasTransformer =
        FlowableTransformer<AliasEntity, Either<Throwable, SetPropertiesResponse>> {
            it.flatMap {
                // The cast to Either lets Right here and Left in onErrorReturn share one type;
                // mapToWelredorException converts the throwable using errorAdapter.
                api.setProperties(it.welredorId, SetPropertiesBody(it.properties))
                    .map { Right(it) as Either<Throwable, SetPropertiesResponse> }
                    .onErrorReturn { Left(it.mapToWelredorException(errorAdapter)) }
                    .doOnSuccess { response ->
                        when (response) {
                            is Right -> {
                                // Here `it` is still the AliasEntity from the outer flatMap,
                                // because this lambda names its parameter response.
                                dao.insertAliases(it.copy(published = true))
                                logger.v { "Alias properties published: ${response.value}" }
                            }
                            is Left -> {
                                // network failures are expected and not reported
                                when (response.value) {
                                    is IOException -> Unit
                                    else -> errorReporter.report("Unable to publish alias properties: $it", response.value)
                                }
                            }
                        }
                    }
                    .toFlowable()
            }
        }
}
