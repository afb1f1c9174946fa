package com.evvanex.app.constants

/**
 * Relative API paths and URL builders.
 */
object ApiEndpoints {
    /** The backend; the system property evvanex.api.origin points the app at another server. */
    val odooOrigin = System.getProperty("evvanex.api.origin") ?: "https://landportal.example"
    /**
     * Relative paths below are resolved against this base; only the form 10 builders use the
     * origin directly.
     */
    val baseUrl = "$odooOrigin/api"

    const val LOGIN = "auth/login"
    const val REQUEST_OTP = "auth/request_otp"

    /** Dashboard counts for a village. */
    const val DASHBOARD_VILLAGE = "evvanex/dashboard/village"

    const val LAND_TYPES = "evvanex/land-types"
    const val DEPARTMENTS = "evvanex/departments"
    /** Projects of the current user. */
    const val USER_PROJECTS = "evvanex/user/projects"

    /** Survey upload */
    const val SURVEY = "evvanex/survey"

    /** Single landowner upload. */
    const val LANDOWNER = "evvanex/landowner"

    /** Batch landowner upload. */
    const val LANDOWNERS = "evvanex/landowners"

    const val TREES = "evvanex/trees"
    /** Surveys list. */
    const val SURVEYS = "evvanex/surveys"

    /** Users the current user may act as. */
    const val SWITCHABLE_USERS = "evvanex/users/switchable"

    /** Start acting as another user; …/clear ends it. */
    const val ACT_AS = "evvanex/act-as"
    /**
     * Clearing goes to its own path rather than to ACT_AS with an empty user.
     */
    const val ACT_AS_CLEAR = "evvanex/act-as/clear"
    const val DELETE_PHOTO = "evvanex/photo"
    /** Survey photo upload. */
    const val PHOTO_UPLOAD = "evvanex/survey/photos"
    /** Presigned URLs for S3 upload. */
    const val PRESIGNED_URLS = "evvanex/s3/presigned-urls"
    const val PHOTO_TYPES = "evvanex/photo-types"

    // ── DFCCIL ───────────────────────────────────────────────────────────────
    /** DFCCIL land types. */
    const val DFCCIL_LAND_TYPES = "evvanex/dfccil/land-types"
    // ── COAL ─────────────────────────────────────────────────────────────────
    /** Coal context. */
    const val COAL_CONTEXT = "evvanex/coal/context"

    /** Coal khasra list. */
    const val COAL_KHASRAS = "evvanex/coal/khasras"

    /** House details for a khasra */
    const val COAL_HOUSE_DETAILS = "evvanex/coal/house-details"

    /** DFCCIL context. */
    const val DFCCIL_CONTEXT = "evvanex/dfccil/context"

    /** DFCCIL khasra list. */
    const val DFCCIL_KHASRAS = "evvanex/dfccil/khasras"

    const val DFCCIL_TREES = "evvanex/dfccil/trees"

    /**
     * This path has no leading slash, unlike the survey builders below, so it is joined to the
     * base in a different way.
     */
    fun coalSurveyMb(surveyId: Int) = "evvanex/coal/survey/$surveyId/mb"
    /** Owners of a survey. */
    fun surveyOwners(surveyId: Int) = "/evvanex/survey/$surveyId/owners"

    /** A single survey. */
    fun surveyById(id: Int) = "/evvanex/survey/$id"

    /** Field survey data of a survey. */
    fun surveyFieldSurvey(surveyId: Int) = "/evvanex/survey/$surveyId/field-survey"

    /**
     * Form 10 PDF for an entire village, optionally limited to [projectId].
     * Numeric ids are normalised to whole numbers.
     */
    fun form10Download(villageId: String, projectId: String? = null): String {
        // Parsing as a double first turns "12.0" into 12; a plain integer like "12" also passes
        // through it, and any non-numeric id is sent trimmed but otherwise unchanged.
        val vid = villageId.trim().toDoubleOrNull()?.toLong()?.toString()
            ?: villageId.trim().toLongOrNull()?.toString()
            ?: villageId.trim()
        // This builds an absolute URL on the origin, not a path relative to baseUrl, so it can be
        // opened directly for the download.
        var url = "$odooOrigin/api/evvanex/form10/download?village_id=$vid"
        // A blank project id becomes null here, and a non-numeric one also ends as null, so in
        // both cases the project filter is left off.
        val pid = projectId?.trim()?.takeIf { it.isNotEmpty() }?.let { raw ->
            raw.toDoubleOrNull()?.toLong()?.toString() ?: raw.toLongOrNull()?.toString()
        }
        if (!pid.isNullOrBlank()) url += "&project_id=$pid"
        return url
    }

    /**
     * Form 10 PDF for one survey.
     */
    fun form10Survey(surveyId: Int) =
        "$odooOrigin/api/evvanex/form10/survey/download?survey_id=$surveyId"
}
