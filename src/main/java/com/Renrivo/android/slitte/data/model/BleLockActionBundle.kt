/*
 * Describes a requested lock action and decides whether a cached entry may be reused for it by
 * matching the lock and the user.
 */
package com.Renrivo.android.slitte.data.model

class BleLockActionBundle (
    val lockId: String?,
    val lockName: String?,
    val lockType: Int,
    @Transient val setUnlockKey: Boolean,
    @Transient val requestBody: String?,
    @Transient val qa: Boolean,
    val tobitUserId: Int?
) {
    fun isMultiDeviceSearch(): Boolean {
        return lockId.isNullOrEmpty() && lockName.isNullOrEmpty()
    }

    /**
     * Caching needs a known user and a specific lock, so multi-device searches, where both id and
     * name are null or empty, never use it.
     */
    fun useCacheEntryIsAllowed(): Boolean {
        return tobitUserId != null && !isMultiDeviceSearch()
    }

    fun refersToSameLock(otherLockId: String?, otherLockName: String?): Boolean {
        // A non-null lockId takes priority and is compared case-insensitively, so "AB" matches
        // "ab"; lockName is used only when there is no id, and it is compared case-sensitively.
        return if (lockId != null) {
            otherLockId != null && lockId.equals(otherLockId, ignoreCase = true)
        } else if (lockName != null) {
            otherLockName != null && lockName.equals(otherLockName, ignoreCase = false)
        } else {
            false
        }
    }

    fun refersToSameUser(otherTobitUserId: Int?): Boolean {
        // Two null user ids count as the same user.
        return tobitUserId == otherTobitUserId
    }
}
