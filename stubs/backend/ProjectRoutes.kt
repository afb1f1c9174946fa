// Stand-in for the app's backend server, written for tests and the start command:
// coal and DFCCIL project data (context, khasras, house details, MB records, land types, trees)
// and the Form 10 PDFs built from the stored surveys.
package com.evvanex.stubs.backend

private fun BackendState.projectsOf(kind: String): List<Pair<SeedDepartment, SeedProject>> =
    departments.flatMap { d -> d.projects.filter { it.kind == kind }.map { d to it } }

/** Projects of [kind] matching the optional project/department/village/district filters of the call. */
private fun BackendState.matchingProjects(c: Call, kind: String): List<SeedProject> {
    val pid = c.intParam("project_id")
    val did = c.intParam("department_id")
    val vid = c.intParam("village_id")
    val dist = c.intParam("district_id")
    return projectsOf(kind).filter { (d, p) ->
        (pid == null || p.id == pid) && (did == null || d.id == did) &&
            (vid == null || p.villages.any { it.id == vid }) && (dist == null || p.villages.any { it.district_id == dist })
    }.map { it.second }
}

/** Does the place the call names (all given filters together) hold a project of [kind]? */
private fun BackendState.context(c: Call, kind: String, key: String): Reply {
    sessionUser(c)
    if (listOf("project_id", "department_id", "village_id", "district_id").all { c.query[it].isNullOrBlank() })
        fail(400, "project_id, department_id, village_id or district_id is required")
    val match = matchingProjects(c, kind)
    return ok(mapOf(key to match.isNotEmpty(), "project_ids" to match.map { it.id }))
}

internal fun BackendState.coalContext(c: Call) = context(c, "coal", "is_coal")

internal fun BackendState.dfccilContext(c: Call) = context(c, "dfccil", "is_dfccil")

private fun BackendState.khasraSurveys(c: Call, kind: String): List<Map<String, Any?>> {
    val actor = actor(c)
    val villageIds = matchingProjects(c, kind).flatMap { p -> p.villages.map { it.id } }.toSet()
    val vid = c.intParam("village_id")
    val dist = c.intParam("district_id")
    return surveys.values.filter { s ->
        val v = s.int("village_id")
        v in villageIds && v in actor.assigned_village_ids && (vid == null || v == vid) &&
            (dist == null || villages[v]?.village?.district_id == dist)
    }.sortedBy { it.text("khasra_number") }
}

internal fun BackendState.coalKhasras(c: Call) = ok(khasraSurveys(c, "coal").map { s ->
    val owner = ownerNames(s).firstOrNull()
    mapOf("id" to s["id"], "khasra_number" to s["khasra_number"], "village_name" to villages[s.int("village_id")]?.village?.name,
        "landowner_id" to owner?.get("id"), "landowner_name" to owner?.get("name"),
        "landowner_father" to (owner?.text("father_name") ?: owner?.text("spouse_name")),
        "rakba" to (s.text("rakba") ?: s["total_area"]?.toString()), "caste" to owner?.get("caste"),
        "total_area" to s["total_area"], "acquired_area" to s["acquired_area"], "state" to s["state"])
})

internal fun BackendState.coalHouseDetails(c: Call): Reply {
    sessionUser(c)
    return ok(projectsOf("coal").flatMap { it.second.house_details }.distinctBy { it.id }.map {
        mapOf("id" to it.id, "name" to it.name, "display_name" to it.display_name, "rate_per_sqft" to it.rate_per_sqft)
    })
}

private fun BackendState.coalSurvey(c: Call, id: Int): Map<String, Any?> {
    val s = surveyFor(actor(c), id)
    if (villages[s.int("village_id")]?.project?.kind != "coal") fail(404, "Survey $id is not a coal khasra")
    return s
}

internal fun BackendState.getMb(c: Call, id: Int): Reply {
    val s = coalSurvey(c, id)
    val owner = ownerNames(s).firstOrNull()
    val stored = mbRecords[id]
    @Suppress("UNCHECKED_CAST")
    val landowner = linkedMapOf<String, Any?>("id" to owner?.get("id"), "name" to owner?.get("name"),
        "rakba" to (s.text("rakba") ?: s["total_area"]?.toString()), "caste" to owner?.get("caste"),
        "aadhar_number" to owner?.get("aadhar_number"), "dob" to owner?.get("dob"))
        .apply { (stored?.get("landowner") as? Map<String, Any?>)?.forEach { (k, v) -> if (v != null) put(k, v) } }
    return ok(mapOf("survey_id" to id, "saved" to (stored != null), "landowner" to landowner,
        "house_owner" to (stored?.get("house_owner") ?: mapOf("same_as_landowner" to true)),
        "house_lines" to (stored?.get("house_lines") ?: emptyList<Any>()), "updated_at" to stored?.get("updated_at")))
}

internal fun BackendState.postMb(c: Call, id: Int): Reply {
    val s = coalSurvey(c, id)
    c.body.int("survey_id")?.let { if (it != id) fail(400, "survey_id $it does not match the URL") }
    val details = projectsOf("coal").flatMap { it.second.house_details }.associateBy { it.id }
    val lines = (c.body["house_lines"] as? List<*> ?: emptyList<Any>()).map { raw ->
        val m = raw as? Map<*, *> ?: fail(400, "Each house line must be an object")
        val detail = details[m["detail_id"].asInt() ?: fail(400, "detail_id is required")] ?: fail(400, "Unknown house detail ${m["detail_id"]}")
        val len = m["length_ft"].asDouble() ?: 0.0
        val wid = m["width_ft"].asDouble() ?: 0.0
        val area = m["area_sqft"].asDouble()?.takeIf { it > 0 } ?: (len * wid)
        val rate = m["rate_per_sqft"].asDouble()?.takeIf { it > 0 } ?: detail.rate_per_sqft
        mapOf("detail_id" to detail.id, "detail_name" to detail.display_name, "length_ft" to len, "width_ft" to wid,
            "area_sqft" to area, "rate_per_sqft" to rate, "amount" to area * rate)
    }
    val ownerId = c.body.int("landowner_id")?.takeIf { it != 0 }
    if (ownerId != null && ownerId !in (s["landowner_ids"] as? List<*>).orEmpty()) fail(400, "Landowner $ownerId is not on survey $id")
    @Suppress("UNCHECKED_CAST")
    val houseOwner = (c.body["house_owner"] as? Map<String, Any?>) ?: emptyMap()
    val same = houseOwner["same_as_landowner"].let { it != false && it?.toString() != "false" }
    if (!same && houseOwner.text("name") == null) fail(400, "House owner name is required when not the landowner")
    val record = mapOf("survey_id" to id, "landowner_id" to ownerId, "landowner" to Json.copy(c.body["landowner"] ?: emptyMap<String, Any?>()),
        "house_owner" to Json.copy(houseOwner), "house_lines" to lines, "updated_at" to now())
    mbRecords[id] = record
    return ok(record)
}

internal fun BackendState.dfccilKhasras(c: Call) = ok(khasraSurveys(c, "dfccil").map { s ->
    val owners = ownerNames(s)
    mapOf("id" to s["id"], "khasra_number" to s["khasra_number"], "village_name" to villages[s.int("village_id")]?.village?.name,
        "total_area" to s["total_area"], "acquired_area" to s["acquired_area"], "landowner_count" to owners.size,
        "landowner_names" to owners.joinToString(", ") { it["name"].toString() }, "crop_type_id" to s["crop_type_id"],
        "crop_type_name" to s.int("crop_type_id")?.let { allLandTypes[it]?.name }, "state" to s["state"])
})

internal fun BackendState.dfccilLandTypes(c: Call): Reply {
    sessionUser(c)
    return ok(matchingProjects(c, "dfccil").flatMap { it.land_types }.distinctBy { it.id }.map(::landTypeRow))
}

internal fun BackendState.dfccilTrees(c: Call): Reply {
    sessionUser(c)
    return ok(matchingProjects(c, "dfccil").flatMap { it.trees }.distinctBy { it.id }.map(::treeRow))
}

// ---- Form 10 ----

private fun Any?.fmt(): String = when (val d = asDouble()) { null -> this?.toString() ?: ""; else -> "%.4f".format(java.util.Locale.US, d).trimEnd('0').trimEnd('.') }

private fun BackendState.ownersText(s: Map<String, Any?>) = ownerNames(s).joinToString("; ") { o ->
    o["name"].toString() + (o.text("father_name")?.let { " s/o $it" } ?: o.text("spouse_name")?.let { " w/o $it" } ?: "")
}

internal fun BackendState.form10Village(c: Call): Reply {
    val vid = c.requireIntParam("village_id")
    val pid = c.intParam("project_id")
    val ref = requireVillageAccess(actor(c), vid)
    if (pid != null && pid != ref.project.id) fail(404, "Village $vid is not in project $pid")
    val rows = surveysIn(vid).sortedBy { it.text("khasra_number") }.mapIndexed { i, s ->
        listOf("${i + 1}", s.text("khasra_number") ?: "-", s.text("khata_no") ?: "-", s["total_area"].fmt(), s["acquired_area"].fmt(),
            s.int("crop_type_id")?.let { allLandTypes[it]?.name } ?: "-", s["state"].toString(), ownersText(s))
    }
    val header = listOf("Village: ${ref.village.name} (${ref.village.village_code}), Tehsil: ${ref.village.tehsil_name}, District: ${ref.village.district_name}",
        "Project: ${ref.project.name} - Department: ${ref.dept.name}", "Surveys: ${rows.size}")
    return Reply(200, contentType = "application/pdf", render = {
        Form10Pdf.render("Form 10 - Village ${ref.village.name}", header,
            listOf("#" to 25f, "Khasra" to 70f, "Khata" to 55f, "Area" to 55f, "Acquired" to 55f, "Land type" to 110f, "State" to 70f, "Landowners" to 320f), rows)
    })
}

internal fun BackendState.form10Survey(c: Call): Reply {
    val id = c.requireIntParam("survey_id")
    val s = surveyFor(actor(c), id)
    val ref = villages.getValue(s.int("village_id")!!)
    val header = listOf("Village: ${ref.village.name}, District: ${ref.village.district_name}, Project: ${ref.project.name}",
        "Khasra: ${s.text("khasra_number") ?: "-"}   Khata: ${s.text("khata_no") ?: "-"}   Area: ${s["total_area"].fmt()}   Acquired: ${s["acquired_area"].fmt()}",
        "Land type: ${s.int("crop_type_id")?.let { allLandTypes[it]?.name } ?: "-"}   State: ${s["state"]}   Survey date: ${s["survey_date"]}")
    val rows = ownerNames(s).map { o -> listOf("Landowner", o["name"].toString(), (o.text("father_name") ?: o.text("spouse_name") ?: "-"), o.text("owner_address") ?: "-") } +
        (s["tree_lines"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().map { t ->
            listOf("Tree", t["tree_name"].toString(), "qty ${t["quantity"]}", t["development_stage"].toString()) } +
        (s["award_structures"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().map { a ->
            listOf("Structure", "${a["structure_type"]} (${a["construction_type"]})", "count ${a["asset_count"]}", a["description"]?.toString() ?: "") }
    return Reply(200, contentType = "application/pdf", render = {
        Form10Pdf.render("Form 10 - Survey $id", header, listOf("Item" to 90f, "Name" to 220f, "Detail" to 170f, "Notes" to 280f), rows)
    })
}
