// Part of the backend stand-in (see BackendStub.kt), standing in for the server's profile-area
// endpoints, all on the signed-in account (bearer token): the profile read and
// update (a changed phone number waits for its verification), trusted contacts (list, selectable,
// create, delete), impostor-alert contacts with their limit, the suspicious-call journal built from
// the call sessions the stand-in turned red, the phone log of the device and number events that
// BackendState records as they happen, and the notifications the server's staff post.
package com.solrodor.deepfakeapp.stubs

import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

private fun JsonObject.str(name: String): String? = get(name)?.takeIf { !it.isJsonNull }?.asString?.trim()

class ProfileRoutes(private val state: BackendState) {
    class AlertContact(val id: String, val name: String, val phone: String)

    /** user id -> the phone number the profile was changed to, not verified yet */
    val unverifiedPhones = ConcurrentHashMap<String, String>()
    /** user id -> impostor-alert contacts */
    val alertContacts = ConcurrentHashMap<String, MutableList<AlertContact>>()
    var maxAlertContacts = 3
    /** The notifications the server shows every account: (id, title, message). */
    val notifications = CopyOnWriteArrayList<Triple<String, String, String>>()
    /** The notification counters the app synced last. */
    val syncedNotifications = ConcurrentHashMap<String, Int>()
    /** Paths whose next request answers 503 (a server fault once), e.g. "profile/phone-log". */
    val failOnce: MutableSet<String> = ConcurrentHashMap.newKeySet()

    internal fun fault(path: String): BackendStub.Reply? = if (failOnce.remove(path))
        BackendStub.Reply(503, mapOf("success" to false, "code" to "SERVICE_UNAVAILABLE", "message" to "השירות אינו זמין כרגע")) else null
}

private val unauthorized = BackendStub.Reply(401, mapOf("success" to false, "code" to "UNAUTHORIZED", "message" to "Unauthorized"))

/** The accounts (but [exceptUserId]) offered as contacts, by name and first phone ("05..."), matching [query]. */
internal fun BackendState.selectableContacts(query: String, source: String, exceptUserId: String? = null): List<Map<String, String>> {
    val q = query.trim()
    return accounts.values.filter { it.userId != exceptUserId && it.phones.isNotEmpty() }
        .map { it.fullName to "0" + it.phones.first().removePrefix("+972") }
        .filter { (name, phone) -> q.isBlank() || name.contains(q, true) || phone.contains(q) }
        .map { (name, phone) -> mapOf("id" to phone, "contact_name" to name, "phone_number" to phone, "source" to source) }
}

/** The label of a phone-log event and its summary, with the number and the device's name at the event. */
private fun phoneEventTexts(e: BackendState.PhoneEvent): Pair<String, String> {
    val device = e.deviceName ?: e.deviceId
    return when (e.type) {
        "DEVICE_ADDED" -> "הוספת מכשיר" to "המכשיר $device נוסף לחשבון"
        "DEVICE_REPLACED" -> "החלפת מכשיר" to "המכשיר $device החליף את המכשיר הקודם"
        "DEVICE_REENROLLED" -> "הפעלה מחדש של מכשיר" to "המכשיר $device הופעל מחדש"
        "PHONE_ADDED" -> "הוספת מספר" to "המספר ${e.phone} נוסף למכשיר $device"
        "PHONE_TRANSFERRED" -> "העברת מספר" to "המספר ${e.phone} הועבר למכשיר $device"
        "PHONE_SET_PRIMARY" -> "הגדרת מספר ראשי" to "המספר ${e.phone} הוגדר כמספר הראשי"
        else -> "הסרת מספר" to "המספר ${e.phone} הוסר מהמכשיר $device"
    }
}

private fun <T> page(items: List<T>, query: Map<String, String>, defaultSize: Int): Triple<List<T>, Int, Int> {
    val page = query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
    val size = query["page_size"]?.toIntOrNull()?.coerceAtLeast(1) ?: defaultSize
    return Triple(items.drop((page - 1) * size).take(size), page, size)
}

fun BackendStub.profileRoutes(state: BackendState): ProfileRoutes {
    val profile = ProfileRoutes(state)
    val calls = state.calls

    fun profileBody(a: BackendState.Account) = mapOf(
        "id" to a.userId, "full_name" to a.fullName, "email" to a.email,
        "phone_number" to (profile.unverifiedPhones[a.userId] ?: a.phones.firstOrNull()),
        "phone_verified" to (profile.unverifiedPhones[a.userId] == null && a.phones.isNotEmpty())
    )

    fun trustedBody(a: BackendState.Account) = state.trustedContacts[a.userId].orEmpty().map { c ->
        val registered = state.accountByPhone(internationalPhone(c.phone)) != null
        mapOf("id" to c.id, "contact_name" to c.name, "phone_number" to c.phone, "verifies_me" to false,
            "is_registered_verifro" to registered, "is_registered_user" to registered)
    }

    route("GET", "profile") { r -> state.accountOf(r.bearer)?.let { BackendStub.Reply(200, profileBody(it)) } ?: unauthorized }

    route("PUT", "profile") { r ->
        val a = state.accountOf(r.bearer) ?: return@route unauthorized
        r.body.str("full_name")?.takeIf { it.isNotBlank() }?.let { a.fullName = it }
        r.body.str("email")?.takeIf { it.isNotBlank() }?.let { a.email = it }
        // Another number than the account's verified one is kept as the profile's, to be verified.
        r.body.str("phone_number")?.takeIf { it.isNotBlank() }?.let { phone ->
            if (internationalPhone(phone) == a.phones.firstOrNull()) profile.unverifiedPhones.remove(a.userId) else profile.unverifiedPhones[a.userId] = phone
        }
        BackendStub.Reply(200, profileBody(a))
    }

    route("GET", "profile/trusted-contacts") { r ->
        state.accountOf(r.bearer)?.let { BackendStub.Reply(200, trustedBody(it)) } ?: unauthorized
    }

    route("POST", "profile/trusted-contacts") { r ->
        val a = state.accountOf(r.bearer) ?: return@route unauthorized
        val name = r.body.str("contact_name").orEmpty()
        val phone = r.body.str("phone_number").orEmpty()
        val saved = state.trustedContacts.getOrPut(a.userId) { mutableListOf() }
        if (saved.any { it.phone == phone }) {
            return@route BackendStub.Reply(409, mapOf("success" to false, "code" to "CONTACT_EXISTS", "message" to "איש הקשר כבר קיים ברשימה"))
        }
        saved += BackendState.TrustedContact(state.newId(), name, phone)
        BackendStub.Reply(200, mapOf("success" to true))
    }

    route("DELETE", "profile/trusted-contacts/{id}") { r ->
        val a = state.accountOf(r.bearer) ?: return@route unauthorized
        val removed = state.trustedContacts[a.userId]?.removeIf { it.id == r.segments["id"] } == true
        if (removed) BackendStub.Reply(200, mapOf("success" to true))
        else BackendStub.Reply(404, mapOf("success" to false, "code" to "NOT_FOUND", "message" to "איש הקשר לא נמצא"))
    }

    // The accounts the user may pick as trusted contacts: every other account's first phone.
    route("GET", "profile/selectable-contacts") { r ->
        val a = state.accountOf(r.bearer) ?: return@route unauthorized
        BackendStub.Reply(200, mapOf("contacts" to state.selectableContacts(r.query["query"].orEmpty(), "registered", a.userId)))
    }

    route("GET", "profile/impostor-alert-contacts") { r ->
        val a = state.accountOf(r.bearer) ?: return@route unauthorized
        BackendStub.Reply(200, mapOf("max_contacts" to profile.maxAlertContacts, "contacts" to profile.alertContacts[a.userId].orEmpty()
            .map { mapOf("id" to it.id, "contact_name" to it.name, "phone_number" to it.phone) }))
    }

    route("POST", "profile/impostor-alert-contacts") { r ->
        val a = state.accountOf(r.bearer) ?: return@route unauthorized
        val list = profile.alertContacts.getOrPut(a.userId) { CopyOnWriteArrayList() }
        if (list.size >= profile.maxAlertContacts) {
            return@route BackendStub.Reply(409, mapOf("success" to false, "code" to "IMPOSTOR_ALERT_CONTACTS_LIMIT",
                "message" to "ניתן להגדיר עד ${profile.maxAlertContacts} אנשי קשר"))
        }
        list += ProfileRoutes.AlertContact(state.newId(), r.body.str("contact_name").orEmpty(), r.body.str("phone_number").orEmpty())
        BackendStub.Reply(200, mapOf("success" to true))
    }

    route("PUT", "profile/impostor-alert-contacts/{id}") { r ->
        val a = state.accountOf(r.bearer) ?: return@route unauthorized
        val list = profile.alertContacts[a.userId] ?: return@route BackendStub.Reply(404, mapOf("success" to false))
        val i = list.indexOfFirst { it.id == r.segments["id"] }
        if (i < 0) return@route BackendStub.Reply(404, mapOf("success" to false))
        list[i] = ProfileRoutes.AlertContact(list[i].id, r.body.str("contact_name").orEmpty(), r.body.str("phone_number").orEmpty())
        BackendStub.Reply(200, mapOf("success" to true))
    }

    route("DELETE", "profile/impostor-alert-contacts/{id}") { r ->
        val a = state.accountOf(r.bearer) ?: return@route unauthorized
        profile.alertContacts[a.userId]?.removeIf { it.id == r.segments["id"] }
        BackendStub.Reply(200, mapOf("success" to true))
    }

    // The red call sessions the account took part in, newest first.
    route("GET", "profile/suspicious-call-journal") { r ->
        val a = state.accountOf(r.bearer) ?: return@route unauthorized
        profile.fault("profile/suspicious-call-journal")?.let { return@route it }
        val red = calls.sessions.values.filter { it.rejection != null && (it.callerUserId == a.userId || it.receiverUserId == a.userId) }
            .sortedByDescending { it.createdAtMs }
        val (items, page, size) = page(red, r.query, 50)
        BackendStub.Reply(200, mapOf(
            "success" to true, "page" to page, "page_size" to size, "total_count" to red.size,
            "has_more" to (page * size < red.size),
            "events" to items.map { s ->
                mapOf(
                    "journal_event_id" to "j-${s.id}", "session_id" to s.id, "source" to s.channel,
                    "occurred_at" to java.time.Instant.ofEpochMilli(s.createdAtMs).toString(),
                    "reason" to s.rejection, "reason_label" to s.rejection, "suspicious_side" to s.suspiciousSide.orEmpty(),
                    "viewer_role" to if (s.callerUserId == a.userId) "CALLER" else "RECEIVER",
                    "details" to listOf("${s.rejection}"), "source_event_types" to listOf("CALL_PROOF"),
                    "session_status" to s.rejection, "authentication_state" to "IMPOSTOR", "correlation_status" to "MATCHED",
                    "caller_suspicious" to (s.suspiciousSide == "CALLER"), "receiver_suspicious" to (s.suspiciousSide == "RECEIVER"),
                    "caller" to mapOf("phone_number" to s.callerPhone), "receiver" to mapOf("phone_number" to s.receiverPhone)
                )
            }
        ))
    }

    // The account's device and number events, newest first, with the device's name at the event and now.
    route("GET", "profile/phone-log") { r ->
        val a = state.accountOf(r.bearer) ?: return@route unauthorized
        profile.fault("profile/phone-log")?.let { return@route it }
        val events = state.phoneEvents.filter { it.userId == a.userId }.sortedByDescending { it.atMs }
        val (items, page, size) = page(events, r.query, 100)
        BackendStub.Reply(200, mapOf(
            "success" to true, "page" to page, "page_size" to size, "total_count" to events.size,
            "has_more" to (page * size < events.size),
            "events" to items.map { e ->
                val (label, summary) = phoneEventTexts(e)
                val device = state.devices[e.deviceId]?.takeIf { it.userId == a.userId }
                val removed = e.type == "PHONE_REMOVED"
                val phones = listOfNotNull(e.phone).map {
                    mapOf("number" to it, "status" to if (removed) "REMOVED" else "ACTIVE", "status_label" to if (removed) "הוסר" else "פעיל",
                        "is_verified" to true, "is_primary" to (it == e.primaryPhone))
                }
                mapOf(
                    "event_id" to e.id, "event_type" to e.type, "event_type_label" to label, "summary" to summary,
                    "device_id" to e.deviceId, "device_name" to e.deviceName, "primary_phone_number" to e.primaryPhone,
                    "related_phone_numbers" to listOfNotNull(e.phone), "historical_snapshot_complete" to true,
                    "occurred_at" to java.time.Instant.ofEpochMilli(e.atMs).toString(),
                    "status" to "COMPLETED", "status_label" to "הושלם", "status_tone" to "SUCCESS", "is_terminal" to true,
                    "is_successful" to true, "source" to if (e.type.startsWith("DEVICE")) "DEVICE_BINDING" else "PHONE_BINDING",
                    "devices" to listOf(mapOf("role" to "TARGET", "role_label" to "מכשיר", "description_at_event" to e.deviceName,
                        "current_description" to (device?.description ?: device?.model), "model" to e.deviceModel,
                        "status" to if (device != null) "ACTIVE" else "REMOVED", "status_label" to if (device != null) "פעיל" else "הוסר מהחשבון",
                        "phones" to phones)),
                    "phones" to phones, "details" to emptyList<Any>()
                )
            }
        ))
    }

    route("GET", "profile/notifications") { r ->
        state.accountOf(r.bearer) ?: return@route unauthorized
        profile.fault("profile/notifications")?.let { return@route it }
        BackendStub.Reply(200, mapOf("notifications" to profile.notifications.map { (id, title, message) ->
            mapOf("id" to id, "title" to title, "message" to message)
        }))
    }

    route("POST", "profile/notifications/sync") { r ->
        state.accountOf(r.bearer) ?: return@route unauthorized
        r.body.entrySet().forEach { (key, value) -> profile.syncedNotifications[key] = value.asInt }
        BackendStub.Reply(200, mapOf("notifications" to profile.notifications.map { (id, title, message) ->
            mapOf("id" to id, "title" to title, "message" to message)
        }))
    }

    return profile
}
