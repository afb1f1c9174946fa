// Stand-in for the app's backend server, written for tests and the start command:
// OTP login, act-as, the user's project tree, the village dashboard, master data and landowners.
package com.evvanex.stubs.backend

import java.util.UUID

internal fun BackendState.requestOtp(c: Call, onOtp: (String, String) -> Unit): Reply {
    val mobile = c.body.text("mobile") ?: fail(400, "mobile is required")
    if (!mobile.matches(Regex("\\d{10}"))) fail(400, "mobile must be 10 digits")
    if (users.values.none { it.mobile == mobile }) fail(404, "Mobile number $mobile is not registered")
    val otp = "%04d".format(random.nextInt(10_000))
    otps[mobile] = otp
    onOtp(mobile, otp)
    return Reply(200, mapOf("success" to true, "message" to "OTP sent to $mobile"))
}

internal fun BackendState.login(c: Call): Reply {
    val mobile = c.body.text("mobile") ?: fail(400, "mobile is required")
    val otp = c.body.text("otp_input") ?: fail(400, "otp_input is required")
    val user = users.values.firstOrNull { it.mobile == mobile } ?: fail(404, "Mobile number $mobile is not registered")
    if (otps[mobile] == null || otps[mobile] != otp) fail(401, "Invalid OTP")
    otps.remove(mobile)
    val token = "stub-" + UUID.randomUUID().toString().replace("-", "")
    sessions[token] = Session(token, user.id)
    return Reply(200, mapOf("success" to true, "token" to token, "user_id" to user.id, "user_name" to user.name,
        "name" to user.name, "login" to user.login, "evvanex_role" to user.evvanex_role, "can_impersonate" to user.can_impersonate))
}

private fun SeedUser.row() = mapOf("id" to id, "name" to name, "login" to login, "mobile" to mobile, "evvanex_role" to evvanex_role)

internal fun BackendState.switchableUsers(c: Call): Reply {
    val me = sessionUser(c)
    if (!me.can_impersonate) fail(403, "${me.name} may not act as other users")
    val q = c.query["q"]?.trim()?.lowercase().orEmpty()
    val limit = (c.intParam("limit") ?: 50).coerceAtLeast(0)
    return ok(users.values.filter { it.id != me.id && !it.can_impersonate }
        .filter { u -> q.isEmpty() || listOf(u.name, u.login, u.mobile).any { it.lowercase().contains(q) } }
        .take(limit).map { it.row() })
}

internal fun BackendState.actAs(c: Call): Reply {
    val me = sessionUser(c)
    val targetId = c.body.int("user_id") ?: fail(400, "user_id is required")
    if (!me.can_impersonate) fail(403, "${me.name} may not act as other users")
    val target = users[targetId] ?: fail(404, "User $targetId not found")
    if (target.id == me.id || target.can_impersonate) fail(400, "Cannot act as ${target.name}")
    c.session!!.actAs = target.id
    return Reply(200, mapOf("success" to true, "act_as_user_id" to target.id, "act_as_user_name" to target.name, "act_as_role" to target.evvanex_role))
}

internal fun BackendState.clearActAs(c: Call): Reply {
    sessionUser(c)
    c.session!!.actAs = null
    return Reply(200, mapOf("success" to true, "data" to mapOf("cleared" to true)))
}

internal fun BackendState.userProjects(c: Call): Reply {
    val me = sessionUser(c)
    val actor = actor(c)
    val uid = c.intParam("user_id") ?: actor.id
    val user = users[uid] ?: fail(404, "User $uid not found")
    if (uid != actor.id && uid != me.id && !me.can_impersonate) fail(403, "Not allowed to read projects of user $uid")
    val tree = departments.mapNotNull { d ->
        val projects = d.projects.mapNotNull { p ->
            val vs = p.villages.filter { it.id in user.assigned_village_ids }.map { v ->
                mapOf("id" to v.id, "name" to v.name, "village_code" to v.village_code, "display_code" to v.village_code,
                    "dropdown_label" to "${v.village_code} - ${v.name}", "district_id" to v.district_id, "district_name" to v.district_name,
                    "tehsil_id" to v.tehsil_id, "tehsil_name" to v.tehsil_name, "village_type" to v.village_type,
                    "survey_count" to surveysIn(v.id).size)
            }
            if (vs.isEmpty()) null else mapOf("id" to p.id, "name" to p.name, "code" to p.code,
                "survey_count" to vs.sumOf { it["survey_count"] as Int }, "villages" to vs)
        }
        if (projects.isEmpty()) null else mapOf("id" to d.id, "name" to d.name, "department_name" to d.name, "code" to d.code,
            "survey_count" to projects.sumOf { it["survey_count"] as Int }, "projects" to projects)
    }
    return ok(tree)
}

internal fun BackendState.dashboard(c: Call): Reply {
    val actor = actor(c)
    // Without village_id: the totals over every village assigned to the user.
    val vid = c.intParam("village_id")?.also { requireVillageAccess(actor, it) }
    val states = (if (vid != null) surveysIn(vid) else surveys.values.filter { it.int("village_id") in actor.assigned_village_ids }).map { it["state"]?.toString() ?: "draft" }
    return ok(mapOf("village_id" to vid, "statistics" to mapOf(
        "total_surveys" to states.size, "approved" to states.count { it == "approved" },
        "rejected" to states.count { it == "rejected" }, "pending" to states.count { it == "submitted" },
        "draft" to states.count { it == "draft" })))
}

internal fun landTypeRow(t: SeedLandType) = mapOf("id" to t.id, "name" to t.name, "code" to t.code)

internal fun treeRow(t: SeedTree) =
    mapOf("id" to t.id, "name" to t.name, "is_fruit" to t.is_fruit, "tree_type" to if (t.is_fruit) "fruit" else "non_fruit")

internal fun BackendState.landTypesList(c: Call) = ok(landTypes.map(::landTypeRow).page(c.limitOffset(100)))

internal fun BackendState.treesList(c: Call) = ok(trees.map(::treeRow).page(c.limitOffset(500)))

internal fun BackendState.departmentsList(c: Call) =
    ok(departments.map { mapOf("id" to it.id, "name" to it.name, "code" to it.code) }.page(c.limitOffset(100)))

internal fun BackendState.photoTypesList() = ok(photoTypes.map { mapOf("id" to it.id, "name" to it.name) })

// ---- landowners ----

internal fun BackendState.landownersList(c: Call): Reply {
    val actor = actor(c)
    val vid = c.intParam("village_id")
    if (vid != null) requireVillageAccess(actor, vid)
    val rows = landowners.values.filter { row ->
        val v = row.int("village_id")
        if (vid != null) v == vid else v == null || v in actor.assigned_village_ids
    }.sortedByDescending { it.int("id") }
    return ok(rows.map { LinkedHashMap(it) }.page(c.limitOffset(500)))
}

private val LANDOWNER_KEYS = setOf("name", "father_name", "spouse_name", "owner_address", "bank_name", "account_number",
    "ifsc_code", "account_holder_name", "village_id", "district_id", "tehsil_id", "caste", "aadhar_number", "dob", "phone")

/** Checks a landowner payload and merges it onto [into]. */
private fun BackendState.applyLandowner(into: MutableMap<String, Any?>, body: Map<String, Any?>, actor: SeedUser) {
    for ((k, v) in body) if (k in LANDOWNER_KEYS) into[k] = v
    if (into.text("name") == null) fail(400, "Landowner name is required")
    into["name"] = into.text("name")
    for (k in listOf("village_id", "district_id", "tehsil_id")) into[k] = into[k]?.let { it.asInt() ?: fail(400, "$k must be an integer") }
    into.int("village_id")?.let { vid ->
        val ref = requireVillageAccess(actor, vid)
        if (into["district_id"] == null) into["district_id"] = ref.village.district_id
        if (into["tehsil_id"] == null) into["tehsil_id"] = ref.village.tehsil_id
    }
    into.text("ifsc_code")?.let { into["ifsc_code"] = it.uppercase() }
    into.text("owner_address")?.let { into["address"] = it }
}

internal fun BackendState.createLandowner(c: Call): Reply {
    val actor = actor(c)
    val row = linkedMapOf<String, Any?>()
    applyLandowner(row, c.body, actor)
    val id = allocLandownerId()
    row["id"] = id
    landowners[id] = linkedMapOf<String, Any?>("id" to id).apply { putAll(row) }
    return ok(landownerRow(id), 201)
}

internal fun BackendState.createLandownersBatch(c: Call): Reply {
    val actor = actor(c)
    val items = c.body["landowners"] as? List<*> ?: fail(400, "landowners must be a list")
    val rows = items.map { item ->
        @Suppress("UNCHECKED_CAST")
        val body = item as? Map<String, Any?> ?: fail(400, "Each landowner must be an object")
        linkedMapOf<String, Any?>().also { applyLandowner(it, body, actor) }
    }
    val ids = rows.map { row -> allocLandownerId().also { id -> landowners[id] = linkedMapOf<String, Any?>("id" to id).apply { putAll(row) } } }
    return ok(ids.map { landownerRow(it) }, 201)
}

internal fun BackendState.patchLandowner(c: Call, id: Int): Reply {
    val actor = actor(c)
    val row = landowners[id] ?: fail(404, "Landowner $id not found")
    val copy = LinkedHashMap(row)
    applyLandowner(copy, c.body, actor)
    row.putAll(copy)
    return ok(landownerRow(id))
}
