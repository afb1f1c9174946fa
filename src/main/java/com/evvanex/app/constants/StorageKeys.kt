/*
 * Names the string keys under which session, selection and preference values are saved and read
 * back. Changing a key's text leaves values saved under the old name unread.
 */
package com.evvanex.app.constants

object StorageKeys {
    const val USER_ID = "user_id"
    const val AUTH_TOKEN = "auth_token"
    const val USER_NAME = "user_name"
    const val USER_PHONE = "user_phone"
    const val LANGUAGE_CODE = "language_code"
    /**
     * Each selection is stored as an id key paired with a name key, for village, tehsil, district,
     * department and project.
     */
    const val SELECTED_VILLAGE_ID = "selected_village_id"
    const val SELECTED_VILLAGE_NAME = "selected_village_name"
    const val SELECTED_TEHSIL_ID = "selected_tehsil_id"
    const val SELECTED_TEHSIL_NAME = "selected_tehsil_name"
    const val SELECTED_DISTRICT_ID = "selected_district_id"
    const val SELECTED_DISTRICT_NAME = "selected_district_name"
    const val SELECTED_DEPARTMENT_ID = "selected_department_id"
    const val SELECTED_DEPARTMENT_NAME = "selected_department_name"
    const val SELECTED_PROJECT_ID = "selected_project_id"
    const val SELECTED_PROJECT_NAME = "selected_project_name"

    // Role of the user
    const val EVVANEX_ROLE = "evvanex_role"
    /** Whether the user may act as another user. */
    const val CAN_IMPERSONATE = "can_impersonate"
    /**
     * The user being acted as is kept as an id and a name, beside its role under ACT_AS_ROLE.
     */
    const val ACT_AS_USER_ID = "act_as_user_id"
    const val ACT_AS_USER_NAME = "act_as_user_name"
    /** Role of the user being acted as. */
    const val ACT_AS_ROLE = "act_as_role"

    // Home: one-time pull-to-refresh hint
    const val HOME_PTR_HINT_SEEN = "home_ptr_hint_seen"

    // Theme
    const val IS_DARK_MODE = "isDarkMode"
}
