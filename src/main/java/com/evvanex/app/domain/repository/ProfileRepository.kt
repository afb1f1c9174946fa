/*
 * Lists the villages assigned to a given user id, as strings.
 */
package com.evvanex.app.domain.repository

interface ProfileRepository {
    suspend fun getAssignedVillages(userId: String): List<String>
}
