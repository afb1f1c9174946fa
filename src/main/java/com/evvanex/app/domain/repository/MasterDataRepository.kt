/*
 * Lookup lists of land types and tree kinds, returned as plain lists without Result.
 */
package com.evvanex.app.domain.repository

import com.evvanex.app.domain.model.LandType
import com.evvanex.app.domain.model.TreeMaster

interface MasterDataRepository {
    suspend fun fetchLandTypes(): List<LandType>
    suspend fun fetchTrees(): List<TreeMaster>
}
