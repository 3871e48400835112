/*
 * Keeps receiver sessions in a map keyed by increasing ids and tracks which id is current.
 * addSession builds the session for a type, stores it under the next id and starts its server, but
 * does not make it current; the caller passes the returned id to switchSession before
 * currentSession finds it. Removing a session stops its server before dropping the entry.
 */
package com.lorrivik.receiver.control

import android.content.Context
import com.lorrivik.receiver.control.airplay.AirplaySession
import com.lorrivik.receiver.control.dlna.DLNASession
import com.lorrivik.receiver.control.googlecast.GoogleSession
import com.lorrivik.receiver.utils.Logger
import io.flutter.plugin.common.MethodCall
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicBoolean

object SessionMgr {
    private var TAG = "SessionMgr"
    private var sessionMap = LinkedHashMap<Int, Session>()
    private var sessionCounter = 0
    /**
     * 0 is never a session id, so it means no session is current.
     */
    private var curSessionId = 0
    val isTrialTimeUp = AtomicBoolean()
    fun setTrialTimeUp(flag: Boolean) {
        Logger.d(TAG, "setTrialTimeUp $flag")
        isTrialTimeUp.set(flag)
    }

    enum class SessionType {
        UNKNOWN, GOOGLE_CAST, AIRPLAY, DLNA;

        companion object {
            @JvmStatic
            fun fromIndex(index: Int): SessionType {
                // Maps an ordinal to a type, e.g. 2 gives AIRPLAY, while -1 or 7 gives UNKNOWN.
                return if (index < 0 || index >= values().size) {
                    UNKNOWN
                } else values()[index]
            }
        }
    }

    @Volatile
    var isCurMirrorMode = false
    @Volatile
    var isLowQualityTv = false
    fun addSession(context: Context, sessionType: SessionType, call: MethodCall): Int {
        // Each branch increments the counter first, so ids start at 1 and UNKNOWN leaves the
        // counter unchanged.
        val session: Session? = when (sessionType) {
            SessionType.GOOGLE_CAST -> GoogleSession(++sessionCounter)
            SessionType.AIRPLAY -> AirplaySession(++sessionCounter)
            SessionType.DLNA -> {
                DLNASession(++sessionCounter)
            }
            else -> null
        }
        if (session == null) {
            Logger.e(TAG, "unknown sessionType: $sessionType")
            // -1 marks failure because every real id is at least 1.
            return -1
        }
        // Stored before startServer, so the session can be found even while its server is
        // starting.
        sessionMap[sessionCounter] = session
        session.startServer(call)
        return sessionCounter
    }

    fun removeSession(sessionId: Int) {
        Logger.d(TAG, "removeSession $sessionId")
        // Unknown ids are ignored without stopping anything.
        val session = findSession(sessionId)
        if (session != null) {
            Logger.d(TAG, "removeSession finished with id: $sessionId")
            session.stopServer()
            sessionMap.remove(sessionId)
        }
    }

    fun removeAllSessions() {
        for ((_, session) in sessionMap.entries) {
            session.stopServer()
        }
        sessionMap.clear()
        // The next id is 1 again, so curSessionId is cleared too and no new session becomes
        // current without a switch.
        sessionCounter = 0
        curSessionId = 0
    }

    fun findSession(sessionId: Int): Session? {
        return sessionMap[sessionId]
    }

    fun switchSession(sessionId: Int) {
        Logger.d(TAG, "switchSession $sessionId")
        // The id is not checked; an unknown id makes currentSession null.
        curSessionId = sessionId
    }

    val currentSession: Session?
        get() = sessionMap[curSessionId]
}
