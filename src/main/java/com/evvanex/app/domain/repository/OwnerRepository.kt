/*
 * Lists and creates the landowners of a village, and attaches tree rows and structures to a
 * survey.
 */
package com.evvanex.app.domain.repository

import com.evvanex.app.domain.model.AwardStructure
import com.evvanex.app.domain.model.Landowner
import com.evvanex.app.domain.model.LandownerDraft
import com.evvanex.app.domain.model.TreeLine

interface OwnerRepository {
    suspend fun fetchLandowners(villageId: String?): List<Landowner>
    /**
     * Location ids are nullable, and success returns the created Landowner.
     */
    suspend fun createLandowner(draft: LandownerDraft, villageId: String?, districtId: String?, tehsilId: String?): Result<Landowner>
    suspend fun attachTreeLine(surveyId: Int, line: TreeLine): Result<Unit>
    suspend fun attachStructures(surveyId: Int, structures: List<AwardStructure>): Result<Unit>
}
