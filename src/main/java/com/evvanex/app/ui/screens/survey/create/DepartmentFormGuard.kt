/*
 * Picks which survey form to show when a survey is being created. It makes a quick guess from the
 * stored department and project names, then two server lookups can override that guess.
 * rememberSurveyFormKind keeps the result in Compose state, starting at Loading for create-only
 * screens, and a LaunchedEffect updates it after each step. The coal lookup runs first, and if it
 * answers true the DFCCIL lookup is skipped. Both fetch helpers run on the IO dispatcher and
 * return null when there is no verdict.
 */
package com.evvanex.app.ui.screens.survey.create

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.evvanex.app.constants.ApiEndpoints
import com.evvanex.app.data.AppPreferences
import com.evvanex.app.network.ApiClient
import com.evvanex.app.util.asDbId

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Case-insensitive substring test that is true if any argument contains either keyword; null
 * arguments count as empty text, so ("", "SECL North") gives true.
 */
fun looksCoalDepartment(vararg texts: String?): Boolean =
    texts.any { text ->
        val t = text.orEmpty().lowercase()
        t.contains("coal") || t.contains("secl")
    }

// DFCCIL matches only when the text does not also mention railways.
fun looksDfccilDepartment(vararg texts: String?): Boolean =
    texts.any { text ->
        val t = text.orEmpty().lowercase()
        t.contains("dfccil") && !t.contains("railway") && !t.contains("railways")
    }

@Composable
fun rememberSurveyFormKind(
    preferences: AppPreferences,
    isCreateOnly: Boolean
): SurveyFormKind {
    // Keyed on isCreateOnly, so changing the flag recreates the state with a fresh starting value.
    var kind by remember(isCreateOnly) {
        mutableStateOf(
            if (!isCreateOnly) SurveyFormKind.Standard else SurveyFormKind.Loading
        )
    }

    LaunchedEffect(isCreateOnly) {
        if (!isCreateOnly) {
            kind = SurveyFormKind.Standard
            return@LaunchedEffect
        }

        // First guess from the stored names, then let the server context refine it.
        val deptName = preferences.getString("selected_department_name").orEmpty()
        val projectName = preferences.getString("selected_project_name").orEmpty()
        val localCoal = looksCoalDepartment(deptName, projectName)
        val localDfccil = looksDfccilDepartment(deptName, projectName)
        // Coal takes priority when both name checks match; this local guess is shown while the
        // server calls are in flight.
        kind = when {
            localCoal -> SurveyFormKind.Coal
            localDfccil -> SurveyFormKind.Dfccil
            else -> SurveyFormKind.Standard
        }

        val deptId = preferences.getString("selected_department_id").asDbId()
        val projectId = preferences.getString("selected_project_id").asDbId()
        val villageId = preferences.getString("selected_village_id").asDbId()
        val districtId = preferences.getString("selected_district_id").asDbId()
        val apiCoal = fetchCoalContext(projectId = projectId, departmentId = deptId)
        // Only an explicit true stops here; false or null (no verdict) fall through to the DFCCIL
        // lookup.
        if (apiCoal == true) {
            kind = SurveyFormKind.Coal
            return@LaunchedEffect
        }

        val apiDfccil = fetchDfccilContext(
            projectId = projectId,
            departmentId = deptId,
            villageId = villageId,
            districtId = districtId
        )
        // A null verdict keeps the current kind. For example, a local guess of Coal with apiCoal
        // false and apiDfccil null stays Coal, and only two explicit false answers force Standard.
        kind = when {
            apiDfccil == true -> SurveyFormKind.Dfccil
            apiCoal == false && apiDfccil == false -> SurveyFormKind.Standard
            else -> kind
        }
    }

    // Callers may see up to three values over time: Loading, then the local guess, then the
    // server's answer.
    return kind
}

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun SurveyFormLoading(
    onBack: () -> Unit
) {
    // The content lambda is empty, so the screen shows only the top bar with a back button.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { _ -> }
}

private suspend fun fetchCoalContext(projectId: String?, departmentId: String?): Boolean? =
    withContext(Dispatchers.IO) {
        // Any exception from building the URL, the request or parsing becomes null through
        // getOrNull.
        runCatching {
            // Only non-blank ids become parameters; if both are missing the function returns null
            // without calling the server.
            val query = buildList {
                projectId?.takeIf { it.isNotBlank() }?.let { add("project_id=$it") }
                departmentId?.takeIf { it.isNotBlank() }?.let { add("department_id=$it") }
            }.joinToString("&")
            if (query.isBlank()) return@runCatching null

            val url = ApiClient.apiUrl("${ApiEndpoints.COAL_CONTEXT}?$query")
            val response = ApiClient.api.getByUrl(url)
            if (!response.isSuccessful) return@runCatching null
            val data = ApiClient.parseDataMap(response.body())
            // Accepts a Boolean, a nonzero number, or the text "true" in any case; the string "1"
            // gives false, and a missing key gives null.
            when (val raw = data["is_coal"]) {
                is Boolean -> raw
                is Number -> raw.toInt() != 0
                else -> raw?.toString()?.equals("true", ignoreCase = true)
            }
        }.getOrNull()
    }

private suspend fun fetchDfccilContext(
    projectId: String?,
    departmentId: String?,
    villageId: String?,
    districtId: String?
): Boolean? =
    withContext(Dispatchers.IO) {
        runCatching {
            // Same rules as the coal lookup, with village and district ids added to the query.
            val query = buildList {
                projectId?.takeIf { it.isNotBlank() }?.let { add("project_id=$it") }
                departmentId?.takeIf { it.isNotBlank() }?.let { add("department_id=$it") }
                villageId?.takeIf { it.isNotBlank() }?.let { add("village_id=$it") }
                districtId?.takeIf { it.isNotBlank() }?.let { add("district_id=$it") }
            }.joinToString("&")
            if (query.isBlank()) return@runCatching null

            val url = ApiClient.apiUrl("${ApiEndpoints.DFCCIL_CONTEXT}?$query")
            val response = ApiClient.api.getByUrl(url)
            if (!response.isSuccessful) return@runCatching null
            val data = ApiClient.parseDataMap(response.body())
            // The flag is read the same way as is_coal, so "1" as text is false and an absent key
            // is null.
            when (val raw = data["is_dfccil"]) {
                is Boolean -> raw
                is Number -> raw.toInt() != 0
                else -> raw?.toString()?.equals("true", ignoreCase = true)
            }
        }.getOrNull()
    }
