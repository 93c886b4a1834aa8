/*
 * Under the tracker's mutex, adds an empty touch list for each given app id not yet stored;
 * existing lists stay untouched.
 */
package app.touch

import kotlinx.coroutines.sync.withLock

class RegisterAppIdsCoroutine(private val appIds: ArrayList<String>) {
    suspend fun start() {
        TouchTracker.instance.mutex.withLock {
            for (appId in appIds) {
                if (!TouchTracker.instance.store.touchesByAppId.keys.contains(appId)) {
                    TouchTracker.instance.store.touchesByAppId[appId] = ArrayList()
                }
            }
        }
    }
}
