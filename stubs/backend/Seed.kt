// Stand-in for the app's backend server, written for tests and the start command:
// the shape of its seed data (seed.json) and how that file is found.
package com.evvanex.stubs.backend

import java.io.File

// Every property has a default so Gson builds these through the no-arg constructor.
class SeedUser(val id: Int = 0, val name: String = "", val login: String = "", val mobile: String = "",
    val evvanex_role: String = "surveyor", val can_impersonate: Boolean = false, val assigned_village_ids: List<Int> = emptyList())

class SeedVillage(val id: Int = 0, val name: String = "", val village_code: String = "", val district_id: Int? = null,
    val district_name: String? = null, val tehsil_id: Int? = null, val tehsil_name: String? = null, val village_type: String = "rural")

class SeedHouseDetail(val id: Int = 0, val name: String = "", val display_name: String = "", val rate_per_sqft: Double = 0.0)
class SeedLandType(val id: Int = 0, val name: String = "", val code: String = "")
class SeedTree(val id: Int = 0, val name: String = "", val is_fruit: Boolean = false)
class SeedPhotoType(val id: Int = 0, val name: String = "")

/** [kind] is "coal", "dfccil" or null; house details belong to coal projects, land types and trees to DFCCIL ones. */
class SeedProject(val id: Int = 0, val name: String = "", val code: String = "", val kind: String? = null,
    val villages: List<SeedVillage> = emptyList(), val house_details: List<SeedHouseDetail> = emptyList(),
    val land_types: List<SeedLandType> = emptyList(), val trees: List<SeedTree> = emptyList())

class SeedDepartment(val id: Int = 0, val name: String = "", val code: String = "", val projects: List<SeedProject> = emptyList())

/** Landowners and surveys are free-form rows in the API's shapes (surveys add create_uid, rakba). */
class Seed(
    val users: List<SeedUser> = emptyList(),
    val departments: List<SeedDepartment> = emptyList(),
    val land_types: List<SeedLandType> = emptyList(),
    val trees: List<SeedTree> = emptyList(),
    val photo_types: List<SeedPhotoType> = emptyList(),
    val landowners: List<Map<String, Any?>> = emptyList(),
    val surveys: List<Map<String, Any?>> = emptyList(),
) {
    companion object {
        const val RESOURCE = "seed.json"
        const val FILE_PATH = "stubs/backend/seed.json"

        fun parse(json: String): Seed = Json.gson.fromJson(json, Seed::class.java)

        /** The default seed: class path resource "seed.json", else stubs/backend/seed.json under the cwd. */
        fun defaultJson(): String {
            val loader = Thread.currentThread().contextClassLoader ?: Seed::class.java.classLoader
            loader?.getResourceAsStream(RESOURCE)?.use { return it.readBytes().toString(Charsets.UTF_8) }
            val file = File(FILE_PATH)
            if (file.isFile) return file.readText()
            error("Stand-in backend seed not found: no class path resource $RESOURCE and no ${file.absolutePath}")
        }
    }
}
