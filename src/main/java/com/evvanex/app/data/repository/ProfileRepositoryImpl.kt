/*
 * Walks the parsed response as blocks holding projects, which hold villages. Any level whose shape
 * doesn't match is skipped, and the name strings are collected.
 */
package com.evvanex.app.data.repository

import com.evvanex.app.domain.repository.ProfileRepository
import com.evvanex.app.network.ApiClient

/**
 * Reads the names of the villages in the user's assigned projects, without duplicates and
 * in the order they first appear.
 */
class ProfileRepositoryImpl : ProfileRepository {

    override suspend fun getAssignedVillages(userId: String): List<String> {
        val response = ApiClient.api.getUserProjects(userId)
        // A non-success status gives an empty list, but a thrown network error reaches the caller.
        if (!response.isSuccessful) return emptyList()
        @Suppress("UNCHECKED_CAST")
        val all = ApiClient.parseDataList(response.body() as Map<String, Any?>)
        // buildSet keeps insertion order, so toList gives first-seen order.
        return buildSet {
            for (block in all) {
                // A block without a projects list, or one of another type, is skipped rather than
                // failing.
                val projects = block["projects"] as? List<*> ?: continue
                for (project in projects) {
                    val villages = (project as? Map<*, *>)?.get("villages") as? List<*> ?: continue
                    for (v in villages) {
                        val name = (v as? Map<*, *>)?.get("name")?.toString() ?: continue
                        add(name)
                    }
                }
            }
        }.toList()
    }
}
