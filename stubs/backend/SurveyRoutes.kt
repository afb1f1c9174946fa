// Stand-in for the app's backend server, written for tests and the start command:
// surveys, their owners/structures, photos (presigned upload, attach, content) and field-survey tracks.
package com.evvanex.stubs.backend

import java.util.UUID

internal fun BackendState.surveysList(c: Call): Reply {
    val actor = actor(c)
    // Without village_id: every survey in the villages assigned to the user.
    val vid = c.intParam("village_id")?.also { requireVillageAccess(actor, it) }
    val q = c.query["q"]?.trim()?.lowercase().orEmpty()
    val state = c.query["state"]?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
    if (state != null && state !in BackendState.STATES) fail(400, "Unknown state '$state'")
    val rows = (if (vid != null) surveysIn(vid) else surveys.values.filter { it.int("village_id") in actor.assigned_village_ids })
        .filter { state == null || it["state"] == state }
        .filter { s -> q.isEmpty() || listOf("khasra_number", "khata_no").any { s.text(it)?.lowercase()?.contains(q) == true } }
        .sortedByDescending { it.int("id") }
    return ok(rows.map(::listRow).page(c.limitOffset(100)))
}

internal fun BackendState.getSurvey(c: Call, id: Int) = ok(detail(surveyFor(actor(c), id)))

internal fun BackendState.createSurvey(c: Call): Reply {
    val actor = actor(c)
    val uuid = c.body.text("survey_uuid")
    uuid?.let { surveyByUuid[it] }?.takeIf { it in surveys }?.let { id ->
        return ok(mapOf("id" to id, "survey_uuid" to uuid, "duplicate" to true))
    }
    val vid = c.body.int("village_id") ?: fail(400, "village_id is required")
    requireVillageAccess(actor, vid)
    val s = newSurvey(0, vid, actor.id, c.body)
    val id = allocSurveyId()
    s["id"] = id
    uuid?.let { s["survey_uuid"] = it; surveyByUuid[it] = id }
    surveys[id] = s
    return ok(mapOf("id" to id, "survey_uuid" to uuid, "state" to s["state"]), 201)
}

internal fun BackendState.patchSurvey(c: Call, id: Int): Reply {
    val s = surveyFor(actor(c), id)
    c.body.int("village_id")?.let { if (it != s.int("village_id")) fail(400, "A survey cannot move to another village") }
    val copy = LinkedHashMap(s)
    applySurveyFields(copy, c.body)
    copy["write_date"] = now()
    s.putAll(copy)
    return ok(mapOf("id" to id, "state" to s["state"], "write_date" to s["write_date"]))
}

internal fun BackendState.deleteSurvey(c: Call, id: Int): Reply {
    surveyFor(actor(c), id)
    surveys.remove(id)
    surveyByUuid.values.removeIf { it == id }
    photos.values.removeIf { it.int("survey_id") == id }
    mbRecords.remove(id)
    return ok(mapOf("id" to id, "deleted" to true))
}

internal fun BackendState.postOwners(c: Call, id: Int): Reply {
    val s = surveyFor(actor(c), id)
    if (c.body["award_structures"] == null && c.body["tree_lines"] == null) fail(400, "award_structures or tree_lines is required")
    val structures = c.body["award_structures"]?.let { mergeLines(s["award_structures"], it, tree = false, replace = true) }
    val treeLines = c.body["tree_lines"]?.let { mergeLines(s["tree_lines"], it, tree = true, replace = false) }
    structures?.let { s["award_structures"] = it }
    treeLines?.let { s["tree_lines"] = it }
    s["write_date"] = now()
    return ok(mapOf("id" to id, "award_structures" to s["award_structures"], "tree_lines" to s["tree_lines"]))
}

// ---- photos ----

internal fun BackendState.presign(c: Call): Reply {
    val sid = c.body.int("survey_id") ?: fail(400, "survey_id is required")
    surveyFor(actor(c), sid)
    val names = (c.body["file_names"] as? List<*>)?.map { it?.toString()?.trim().orEmpty() }
    if (names.isNullOrEmpty() || names.any { it.isEmpty() }) fail(400, "file_names must be a non-empty list of names")
    val entries = names.map { name ->
        val safe = name.replace(Regex("[^A-Za-z0-9._-]"), "_")
        val key = "surveys/$sid/${UUID.randomUUID().toString().take(8)}-$safe"
        val type = if (safe.lowercase().endsWith(".png")) "image/png" else "image/jpeg"
        val sig = UUID.randomUUID().toString().replace("-", "")
        uploads[key] = Upload(key, sid, type, sig)
        // The presigned URL carries only X-Amz-Algorithm=stub, X-Amz-Expires and X-Amz-Signature.
        // A real S3 presigned URL also carries X-Amz-Credential, X-Amz-Date and
        // X-Amz-SignedHeaders, and its algorithm is AWS4-HMAC-SHA256.
        mapOf("file_name" to name, "s3_key" to key, "content_type" to type, "s3_url" to "${origin()}/files/$key",
            "presigned_url" to "${origin()}/upload/$key?X-Amz-Algorithm=stub&X-Amz-Expires=900&X-Amz-Signature=$sig")
    }
    return ok(mapOf("presigned_urls" to entries))
}

/** PUT of the bytes to a presigned URL (no auth: the signature in the query is the permission). */
internal fun BackendState.receiveUpload(key: String, query: Map<String, String>, bytes: ByteArray): Reply {
    val up = uploads[key] ?: fail(403, "No presigned upload for $key")
    // The signature is compared as a plain string with the random value issued by presign, and
    // X-Amz-Expires is never checked, so an upload URL stays valid for as long as the server runs.
    // Real S3 checks a SigV4 HMAC over the request and refuses the URL once the expiry has passed.
    if (query["X-Amz-Signature"] != up.signature) fail(403, "Signature does not match")
    // A zero-byte body gets 400 here, while S3 accepts a PUT of an empty object.
    if (bytes.isEmpty()) fail(400, "Empty upload")
    up.bytes = bytes
    // A successful PUT here answers with a JSON body holding the key and size. S3 answers with an
    // empty body and an ETag header.
    return Reply(200, mapOf("key" to key, "size" to bytes.size))
}

internal fun BackendState.storedFile(key: String): Reply {
    val up = uploads[key]?.takeIf { it.bytes != null } ?: fail(404, "No such file $key")
    return Reply(200, bytes = up.bytes, contentType = up.contentType)
}

internal fun BackendState.attachPhotos(c: Call): Reply {
    val sid = c.requireIntParam("survey_id")
    val s = surveyFor(actor(c), sid)
    val items = c.body["photos"] as? List<*> ?: fail(400, "photos must be a list")
    val attached = items.map { item ->
        @Suppress("UNCHECKED_CAST")
        val p = item as? Map<String, Any?> ?: fail(400, "Each photo must be an object")
        val key = p.text("s3_key") ?: p.text("s3_url")?.substringAfter("/files/", "")?.takeIf { it.isNotEmpty() }
            ?: fail(400, "Photo needs s3_key or s3_url")
        val up = uploads[key] ?: fail(400, "Unknown upload key $key")
        if (up.surveyId != sid) fail(400, "Upload $key belongs to survey ${up.surveyId}")
        val bytes = up.bytes ?: fail(400, "Nothing was uploaded for $key")
        Triple(p, up, bytes)
    }.map { (p, up, bytes) ->
        photos.values.firstOrNull { it["s3_key"] == up.key }?.let { return@map it }
        val treeUuid = p.text("tree_line_client_uuid")
        val structUuid = p.text("award_structure_client_uuid")
        val id = nextPhotoId++
        linkedMapOf<String, Any?>("id" to id, "survey_id" to sid, "s3_key" to up.key, "s3_url" to "${origin()}/files/${up.key}",
            "filename" to (p.text("filename") ?: up.key.substringAfterLast('/')), "content_type" to up.contentType,
            "file_size" to (p["file_size"].asDouble()?.toLong()?.takeIf { it > 0 } ?: bytes.size.toLong()),
            "photo_type_id" to (p.int("photo_type_id") ?: 1), "latitude" to p["latitude"].asDouble(), "longitude" to p["longitude"].asDouble(),
            "tree_line_client_uuid" to treeUuid, "tree_line_id" to lineId(s["tree_lines"], treeUuid),
            "award_structure_client_uuid" to structUuid, "award_structure_id" to lineId(s["award_structures"], structUuid),
            "create_date" to now()).also { photos[id] = it }
    }
    return ok(mapOf("survey_id" to sid, "photos" to attached.map(::photoView)), 201)
}

private fun lineId(lines: Any?, uuid: String?): Int? =
    uuid?.let { u -> (lines as? List<*>)?.firstOrNull { (it as? Map<*, *>)?.get("client_uuid") == u } }
        ?.let { (it as Map<*, *>)["id"].asInt() }

private fun BackendState.photoFor(c: Call, id: Int): Map<String, Any?> {
    val p = photos[id] ?: fail(404, "Photo $id not found")
    surveyFor(actor(c), p.int("survey_id") ?: 0)
    return p
}

internal fun BackendState.deletePhoto(c: Call, id: Int): Reply {
    photoFor(c, id)
    photos.remove(id)
    return ok(mapOf("id" to id, "deleted" to true))
}

internal fun BackendState.photoContent(c: Call, id: Int): Reply {
    val p = photoFor(c, id)
    val up = uploads[p["s3_key"]] ?: fail(404, "Photo $id has no stored content")
    return Reply(200, bytes = up.bytes, contentType = up.contentType)
}

// ---- field-survey tracks ----

internal fun BackendState.postFieldSurvey(c: Call, surveyId: Int): Reply {
    surveyFor(actor(c), surveyId)
    val localId = c.body.text("local_id") ?: fail(400, "local_id is required")
    val points = c.body["points"] as? List<*> ?: fail(400, "points must be a list")
    points.forEach { pt ->
        val m = pt as? Map<*, *> ?: fail(400, "Each point must be an object")
        if (m["lat"].asDouble() == null || m["lng"].asDouble() == null) fail(400, "Each point needs numeric lat and lng")
    }
    c.body.text("survey_mode")?.let { if (it !in setOf("EDGE", "CONTINUOUS")) fail(400, "Unknown survey_mode '$it'") }
    val old = tracks[localId]
    if (old != null && old.int("survey_id") != surveyId) fail(409, "Track $localId belongs to survey ${old["survey_id"]}")
    val id = old?.int("id") ?: nextTrackId++
    val track = linkedMapOf<String, Any?>("id" to id, "survey_id" to surveyId)
    track.putAll(Json.copy(c.body))
    track["point_count"] = points.size
    track["received_at"] = now()
    tracks[localId] = track
    return ok(mapOf("id" to id, "local_id" to localId, "survey_id" to surveyId, "point_count" to points.size, "updated" to (old != null)),
        if (old == null) 201 else 200)
}
