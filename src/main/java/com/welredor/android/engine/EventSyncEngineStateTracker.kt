/*
 * Receives engine state in four shapes. A script update carries the script id, version, public
 * key, query states and both event lists. A user change carries the new and previous user ids. A
 * data refresh carries segments. A session change carries events only.
 */
package com.welredor.android.engine

import com.welredor.android.engine.model.Event
import com.welredor.android.engine.model.LookalikeData
import com.welredor.android.engine.model.QueryState

interface EventSyncEngineStateTracker {

    fun updateScript(
        scriptId: String,
        scriptVersion: String,
        publicKey: String,
        queryStates: Map<String, QueryState.EventSyncQueryState>,
        events: List<Event>,
        sessionEvents: List<Event>,
        segmentEntryTimes: Map<String, List<String>>,
        segments: Set<String>,
        mappedSegments: LookalikeData,
        modelVersion: Int
    )

    fun updateUser(
        userId: String,
        previousUserId: String,
        events: List<Event>,
        segmentEntryTimes: Map<String, List<String>>,
        segments: Set<String>,
        mappedSegments: LookalikeData,
        modelVersion: Int
    )

    /**
     * Unlike the other three methods, updateData takes no events and no model version, only the
     * user's segments and their entry times.
     */
    fun updateData(
        userId: String,
        segmentEntryTimes: Map<String, List<String>>,
        mappedSegments: LookalikeData,
        segments: Set<String>
    )

    fun updateSession(
        userId: String,
        previousUserId: String,
        events: List<Event>
    )
}
