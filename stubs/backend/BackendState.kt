// Stand-in for the app's backend server, written for tests and the start command:
// its in-memory state (seeded from seed.json) and the helpers the route files share.
// Every read and write of this state happens while holding [lock].
package com.evvanex.stubs.backend

import java.security.SecureRandom
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

internal class VillageRef(val village: SeedVillage, val project: SeedProject, val dept: SeedDepartment)

internal class Upload(val key: String, val surveyId: Int, val contentType: String, val signature: String) {
    var bytes: ByteArray? = null
}

internal class BackendState(seed: Seed, val origin: () -> String) {
    val lock = Any()
    val random = SecureRandom()

    val users: Map<Int, SeedUser> = seed.users.associateBy { it.id }
    val departments: List<SeedDepartment> = seed.departments
    val villages: Map<Int, VillageRef> = buildMap {
        for (d in seed.departments) for (p in d.projects) for (v in p.villages) put(v.id, VillageRef(v, p, d))
    }
    val landTypes: List<SeedLandType> = seed.land_types
    val trees: List<SeedTree> = seed.trees
    val photoTypes: List<SeedPhotoType> = seed.photo_types
    private val allProjects get() = departments.flatMap { it.projects }
    val allLandTypes: Map<Int, SeedLandType> = (landTypes + allProjects.flatMap { it.land_types }).associateBy { it.id }
    val allTrees: Map<Int, SeedTree> = (trees + allProjects.flatMap { it.trees }).associateBy { it.id }

    val otps = HashMap<String, String>()
    val sessions = HashMap<String, Session>()
    val landowners = LinkedHashMap<Int, MutableMap<String, Any?>>()
    val surveys = LinkedHashMap<Int, MutableMap<String, Any?>>()
    val surveyByUuid = HashMap<String, Int>()
    val uploads = HashMap<String, Upload>()
    val photos = LinkedHashMap<Int, MutableMap<String, Any?>>()
    val mbRecords = HashMap<Int, Map<String, Any?>>()
    val tracks = LinkedHashMap<String, MutableMap<String, Any?>>()

    private var nextLandownerId = 1
    private var nextSurveyId = 1
    var nextLineId = 1
    var nextPhotoId = 1
    var nextTrackId = 1

    init {
        for (row in seed.landowners) {
            val id = row.int("id") ?: error("seed landowner without id: $row")
            landowners[id] = Json.copy(row).toMutableMap().also { it["id"] = id; row.int("village_id")?.let { v -> it["village_id"] = v } }
        }
        nextLandownerId = (landowners.keys.maxOrNull() ?: 0) + 1
        for (row in seed.surveys) {
            val id = row.int("id") ?: error("seed survey without id: $row")
            val vid = row.int("village_id") ?: error("seed survey $id without village_id")
            val s = newSurvey(id, vid, row.int("create_uid") ?: seed.users.first().id, row)
            (row.text("create_date") ?: row.text("survey_date")?.let { "$it 09:00:00" })?.let { s["create_date"] = it; s["write_date"] = it }
            surveys[id] = s
        }
        nextSurveyId = (surveys.keys.maxOrNull() ?: 0) + 1
    }

    fun allocSurveyId() = nextSurveyId++
    fun allocLandownerId() = nextLandownerId++

    // ---- who is asking ----

    fun sessionUser(c: Call): SeedUser {
        val s = c.session ?: fail(401, "Authentication required")
        return users[s.userId] ?: fail(401, "Unknown session user")
    }

    /** The user whose data is served: X-Act-As-User-Id (or the session's act-as) when the caller may impersonate. */
    fun actor(c: Call): SeedUser {
        val me = sessionUser(c)
        if (!me.can_impersonate) return me
        val header = c.actAsHeader?.trim()?.takeIf { it.isNotEmpty() }
        val id = if (header != null) header.asInt() ?: fail(400, "X-Act-As-User-Id must be a user id")
        else c.session?.actAs ?: return me
        return users[id] ?: fail(403, "Cannot act as unknown user $id")
    }

    fun village(id: Int): VillageRef = villages[id] ?: fail(404, "Village $id not found")

    fun requireVillageAccess(user: SeedUser, villageId: Int): VillageRef {
        val ref = village(villageId)
        if (villageId !in user.assigned_village_ids) fail(403, "Village $villageId is not assigned to ${user.name}")
        return ref
    }

    fun surveyFor(user: SeedUser, id: Int): MutableMap<String, Any?> {
        val s = surveys[id] ?: fail(404, "Survey $id not found")
        if (s.int("village_id") !in user.assigned_village_ids) fail(403, "Survey $id is not in a village assigned to ${user.name}")
        return s
    }

    fun surveysIn(villageId: Int) = surveys.values.filter { it.int("village_id") == villageId }

    // ---- survey storage ----

    fun newSurvey(id: Int, villageId: Int, creator: Int, body: Map<String, Any?>): MutableMap<String, Any?> {
        val ref = villages[villageId] ?: fail(400, "Unknown village $villageId")
        body.int("project_id")?.let { if (it != ref.project.id) fail(400, "Village $villageId is not in project $it") }
        val now = now()
        val s = linkedMapOf<String, Any?>("id" to id, "state" to "draft", "khasra_number" to "", "survey_type" to ref.village.village_type,
            "survey_date" to LocalDate.now().toString(), "landowner_ids" to emptyList<Int>(), "tree_lines" to emptyList<Any>(),
            "award_structures" to emptyList<Any>())
        applySurveyFields(s, body)
        s["village_id"] = villageId
        s["project_id"] = ref.project.id
        s["department_id"] = ref.dept.id
        if (s["district_id"] == null) s["district_id"] = ref.village.district_id
        if (s["tehsil_id"] == null) s["tehsil_id"] = ref.village.tehsil_id
        s["create_uid"] = creator
        s["create_date"] = now
        s["write_date"] = now
        return s
    }

    /** Copies request fields onto a stored survey, checking and narrowing the typed ones. */
    fun applySurveyFields(s: MutableMap<String, Any?>, body: Map<String, Any?>) {
        for ((k, v) in body) when (k) {
            "id", "survey_uuid", "create_uid", "create_date", "write_date", "photos", "village_id", "project_id", "department_id" -> {}
            in INT_KEYS -> s[k] = v?.let { it.asInt() ?: fail(400, "$k must be an integer") }
            in NUM_KEYS -> s[k] = v?.let { it.asDouble() ?: fail(400, "$k must be a number") }
            "crop_type" -> s["crop_type_id"] = v?.let { it.asInt() ?: fail(400, "crop_type must be a land type id") }
            "state" -> s[k] = (v?.toString()?.trim()?.lowercase()?.ifEmpty { null } ?: "draft")
                .also { if (it !in STATES) fail(400, "Unknown state '$it'") }
            "landowner_ids" -> s[k] = (v as? List<*> ?: fail(400, "landowner_ids must be a list")).map { item ->
                val id = item.asInt() ?: (item as? Map<*, *>)?.get("id").asInt() ?: fail(400, "Bad landowner id $item")
                if (id !in landowners) fail(400, "Unknown landowner $id")
                id
            }.distinct()
            "tree_lines" -> s[k] = mergeLines(s[k], v, tree = true, replace = true)
            "award_structures", "structures" -> s["award_structures"] = mergeLines(s["award_structures"], v, tree = false, replace = true)
            else -> s[k] = v
        }
        s.int("crop_type_id")?.let { if (it !in allLandTypes) fail(400, "Unknown land type $it") }
    }

    /** Checks incoming tree lines / structures; lines matching a stored one (id or client_uuid) keep its id. */
    fun mergeLines(existing: Any?, incoming: Any?, tree: Boolean, replace: Boolean): List<Map<String, Any?>> {
        @Suppress("UNCHECKED_CAST")
        val old = (existing as? List<Map<String, Any?>>).orEmpty()
        val rows = incoming as? List<*> ?: fail(400, (if (tree) "tree_lines" else "award_structures") + " must be a list")
        val fresh = rows.map { raw ->
            @Suppress("UNCHECKED_CAST")
            val m = raw as? Map<String, Any?> ?: fail(400, "Each line must be an object")
            val match = old.firstOrNull { o ->
                (m.int("id") != null && o.int("id") == m.int("id")) ||
                    (m.text("client_uuid") != null && o.text("client_uuid") == m.text("client_uuid"))
            }
            val line = LinkedHashMap(m)
            line["id"] = match?.int("id") ?: nextLineId++
            if (tree) normalizeTree(line) else normalizeStructure(line)
            line
        }
        if (replace) return fresh
        val ids = fresh.map { it.int("id") }.toSet()
        return old.filter { it.int("id") !in ids } + fresh
    }

    private fun normalizeTree(l: MutableMap<String, Any?>) {
        val masterId = l.int("tree_master_id") ?: fail(400, "tree_master_id is required")
        val master = allTrees[masterId] ?: fail(400, "Unknown tree $masterId")
        l["tree_master_id"] = masterId
        l["tree_name"] = master.name
        l["tree_type"] = if (master.is_fruit) "fruit_bearing" else "non_fruit_bearing"
        l["quantity"] = (l["quantity"]?.let { it.asInt() ?: fail(400, "quantity must be an integer") } ?: 1)
            .also { if (it < 1) fail(400, "quantity must be at least 1") }
        l["development_stage"] = (l.text("development_stage") ?: "fully_developed")
            .also { if (it !in STAGES) fail(400, "Unknown development_stage '$it'") }
        l["girth_cm"]?.let { l["girth_cm"] = it.asDouble() ?: fail(400, "girth_cm must be a number") }
        l["house_owner_id"]?.let { l["house_owner_id"] = it.asInt() }
    }

    private fun normalizeStructure(l: MutableMap<String, Any?>) {
        l["structure_type"] = (l.text("structure_type") ?: fail(400, "structure_type is required"))
            .also { if (it !in STRUCTURE_TYPES) fail(400, "Unknown structure_type '$it'") }
        l["construction_type"] = (l.text("construction_type") ?: "pukka")
            .also { if (it !in CONSTRUCTION_TYPES) fail(400, "Unknown construction_type '$it'") }
        l["asset_count"] = l["asset_count"]?.let { it.asInt() ?: fail(400, "asset_count must be an integer") } ?: 1
        l["unit_areas"]?.let { ua ->
            l["unit_areas"] = (ua as? List<*> ?: fail(400, "unit_areas must be a list")).map { it.asDouble() ?: fail(400, "unit_areas must hold numbers") }
        }
        l["area_sqm"]?.let { l["area_sqm"] = it.asDouble() ?: fail(400, "area_sqm must be a number") }
        l["market_rate_per_sqm"] = l["market_rate_per_sqm"]?.let { it.asDouble() ?: fail(400, "market_rate_per_sqm must be a number") } ?: 0.0
        l["house_owner_id"]?.let { l["house_owner_id"] = it.asInt() }
    }

    // ---- views ----

    fun landownerRow(id: Int): Map<String, Any?>? = landowners[id]?.let { LinkedHashMap(it) }

    fun ownerNames(s: Map<String, Any?>): List<Map<String, Any?>> =
        (s["landowner_ids"] as? List<*>).orEmpty().mapNotNull { it.asInt()?.let(::landownerRow) }

    fun photosOf(surveyId: Int) = photos.values.filter { it.int("survey_id") == surveyId }

    fun listRow(s: Map<String, Any?>): Map<String, Any?> {
        val trees = s["tree_lines"] as? List<*>
        return linkedMapOf(
            "id" to s["id"], "khasra_number" to s["khasra_number"], "khata_no" to s["khata_no"],
            "total_area" to s["total_area"], "acquired_area" to s["acquired_area"], "state" to s["state"],
            "survey_date" to s["survey_date"], "create_date" to s["create_date"], "write_date" to s["write_date"],
            "village_id" to s["village_id"], "project_id" to s["project_id"], "department_id" to s["department_id"],
            "landowners_count" to (s["landowner_ids"] as? List<*>).orEmpty().size,
            "tree_count" to trees.orEmpty().sumOf { (it as? Map<*, *>)?.get("quantity").asInt() ?: 0 },
            "award_structure_count" to (s["award_structures"] as? List<*>).orEmpty().size,
            "images_count" to photosOf(s.int("id") ?: 0).size,
        )
    }

    fun detail(s: Map<String, Any?>): Map<String, Any?> {
        val out = LinkedHashMap(Json.copy(s))
        out.putAll(listRow(s))
        val ref = villages[s.int("village_id")]
        out["village_name"] = ref?.village?.name
        out["crop_type"] = s.int("crop_type_id")
        out["crop_type_name"] = s.int("crop_type_id")?.let { allLandTypes[it]?.name }
        out["landowner_ids"] = ownerNames(s)
        out["photos"] = photosOf(s.int("id") ?: 0).map(::photoView)
        return out
    }

    fun photoView(p: Map<String, Any?>): Map<String, Any?> =
        LinkedHashMap(p).also { it["url"] = "${origin()}/api/evvanex/photo/${p["id"]}/content" }

    fun now(): String = ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

    companion object {
        val INT_KEYS = setOf("district_id", "tehsil_id", "crop_type_id", "well_count", "tubewell_count")
        val NUM_KEYS = setOf("total_area", "acquired_area", "house_area", "shed_area", "traded_land_area",
            "distance_from_main_road", "latitude", "longitude", "location_accuracy")
        val STATES = setOf("draft", "submitted", "approved", "rejected")
        val STAGES = setOf("fully_developed", "semi_developed", "undeveloped")
        val STRUCTURE_TYPES = setOf("house", "shed", "well", "tubewell", "pond", "other")
        val CONSTRUCTION_TYPES = setOf("kaccha", "pukka", "other")
    }
}
