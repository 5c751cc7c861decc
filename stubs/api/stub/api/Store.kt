// Stand-in for the app's backend API server, which cannot be had: its data (from seed.json) and what each endpoint the
// app calls does with it, answering in the field names of the app's model classes.
package stub.api

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class Store {
    val db = JsonObject()
    val files = mutableMapOf<String, ByteArray>()
    private var seq = 0

    fun load(seed: JsonObject) {
        db.keySet().toList().forEach { db.remove(it) }
        seed.deepCopy().entrySet().forEach { db.add(it.key, it.value) }
        files.clear()
        seq = 0
    }

    fun call(name: String, b: JsonObject, parts: List<Triple<String, String, ByteArray>>): JsonElement? = when (name) {
        "loginMobile" -> login(b)
        "userCurrentLocationDetails" -> location(b)
        "getListOfUsers" -> users().map(::userOut).toJson()
        "listGroupMember" -> groups(b.s("userId"))
        "updateUserDetails" -> updateUser(b)
        "getJobDetailLists" -> jobCards(b.s("userId"))
        "projectCompleted" -> completeCard(b.s("userId"), b.s("projectId"))
        "getJobForAllTasks" -> cardList(b.s("projectId"), "listAllActivity", "listAllActivity")
        "getJobChecklistDetails" -> cardList(b.s("projectId"), "checklist", "serviceCheckList")
        "saveCheckListDataDetails" -> saveChecklist(b)
        "updateNotificationStatus" -> taker(b.s("taskId"), b.s("userId"))
            ?.let { it.put("isClick" to 1); res(0, "Notification status updated") } ?: res(1, "Task not found")
        "taskStatus" -> taskStatus(b)
        "assignTask" -> assign(b)
        "taskConversationEntry" -> converse(b)
        "getTaskConversactions" -> conversations(b.s("taskId"), b.s("getTime"))
        "uploadMultiMediaFiles" -> parts.first { it.second.isNotEmpty() }
            .let { (_, file, bytes) -> JsonPrimitive(save(bytes, file.substringAfterLast('.', ""))).also { b.add("storedName", it) } }
        else -> null
    }

    private fun login(b: JsonObject): JsonObject {
        val u = users().find { it.s("email").equals(b.s("email"), true) && it.s("password") == b.s("password") && b.s("password").isNotEmpty() }
            ?: return res(1, "Invalid email or password")
        u.put("loginStatus" to "1", "lastLoginTme" to now(), "appVersion" to b.s("version"))
        return userOut(u).put("listGroup" to groupsOf(u).map { JsonObject().put("id" to it["id"], "groupName" to it["groupName"]) }.toJson(),
            "listRole" to listOf(JsonPrimitive(u.s("roleName"))).toJson(), "result_code" to 0, "result_text" to "Login successful")
    }

    private fun location(b: JsonObject): JsonObject {
        val u = user(idOf(b["from"])) ?: return res(1, "User not found")
        u.put("location" to JsonObject().put("latitude" to b.s("latitude"), "longitude" to b.s("longitude"), "currentAddress" to b.s("currentAddress"), "time" to now()))
        return res(0, "Location updated")
    }

    private fun groups(userId: String): JsonArray {
        val u = user(userId) ?: return JsonArray()
        return objs(arr("groups")).filter { isAdmin(u) || it in groupsOf(u) }.map { g ->
            g.deepCopy().apply { remove("members") }.put("listMember" to g.getAsJsonArray("members").mapNotNull { user(idOf(it))?.let(::userOut) }.toJson())
        }.toJson()
    }

    private fun updateUser(b: JsonObject): JsonObject {
        val u = user(idOf(b["id"])) ?: return res(1, "User not found")
        if (b.s("firstName").isBlank()) return res(1, "First name is required")
        u.put("firstName" to b.s("firstName"), "lastName" to b.s("lastName"), "mobileNo" to b.s("mobileNo"))
        b.s("profileImageContent").takeIf { it.isNotEmpty() }?.let { u.put("profileImage" to save(decode(it), b.s("profileImageExt"))) }
        return res(0, "Profile updated successfully").put(*listOf("id", "firstName", "lastName", "email", "mobileNo", "gender", "profileImage").map { it to u[it] }.toTypedArray())
    }

    /** Open job cards the user has a part in (giver or taker of an activity); every card for roles other than "User". */
    private fun jobCards(userId: String): JsonArray {
        val u = user(userId) ?: return JsonArray()
        val list = cards().filter { c ->
            c.s("status") != "completed" &&
                (u.s("roleName") != "User" || acts(c).any { a -> a.s("taskGiverId") == userId || takers(a).any { it.s("userId") == userId } })
        }
        return listOf(res(0, "Success").put("listAllProject" to list.map { c ->
            c.deepCopy().apply { listOf("listAllActivity", "checklist", "status").forEach { remove(it) } }
                // The bell: an activity assigned to this user by an admin that the user has not opened yet.
                .put("notificationVisible" to acts(c).any { a -> a.s("assignType") == "admin" && takers(a).any { it.s("userId") == userId && it.s("isClick") == "0" } })
        }.toJson())).toJson()
    }

    private fun completeCard(userId: String, projectId: String): JsonObject {
        val c = card(projectId) ?: return res(1, "Job card not found")
        val u = user(userId)
        if (u == null || u.s("roleName") == "User") return res(1, "Only an admin can complete a job card")
        if (c.s("status") == "completed") return res(1, "Job card already completed")
        c.put("status" to "completed")
        return res(0, "Job card ${c.s("projectName")} completed successfully")
    }

    /** The job card's list under that name, as a one-item list ([] when the card or its list is missing). */
    private fun cardList(projectId: String, from: String, name: String) = listOfNotNull(card(projectId)?.let { c ->
        c.getAsJsonArray(from)?.takeIf { it.size() > 0 || from != "checklist" }
            ?.let { res(0, "Success").put("jobCardNumber" to c.s("projectName"), "projectId" to c.s("id").toInt(), name to it.deepCopy()) }
    }).toJson()

    private fun saveChecklist(b: JsonObject): JsonObject {
        val c = card(idOf(b["project"])) ?: return res(1, "Job card not found")
        val labels = objs(c.getAsJsonArray("checklist")).flatMap { objs(it.getAsJsonArray("label")) }
        if (labels.isEmpty()) return res(1, "No checklist for this job card")
        objs(b.getAsJsonArray("servicelist")).forEach { s ->
            labels.find { it.s("id") == s.s("checkListDetailId") }?.put("status" to s.s("jobstatus"), "remarks" to s.s("quantity"))
        }
        fun file(e: JsonElement?) = (e as? JsonObject)?.let { f -> f.s("fileContent").takeIf { it.isNotEmpty() }?.let { save(decode(it), f.s("taskFileExt")) } } ?: ""
        arr("checklistEntries").add(JsonObject().put("projectId" to c.s("id"), "taskId" to idOf(b["task"]), "fromId" to idOf(b["from"]),
            "checklistEntryDate" to b.s("checklistEntryDate"), "clientName" to b.s("clientName"), "hmReading" to b.s("hmReading"),
            "clientSignature" to file(b["clientSignatures"]), "technicianSignature" to file(b["technicianSignatures"]), "savedDate" to now(),
            "advice" to objs(b.getAsJsonArray("adviceImage")).map { JsonPrimitive(if (it.s("taskFileExt") == "text") it.s("fileContent") else file(it)) }.toJson()))
        c.put("isChecklist" to "1")
        return res(0, "Checklist saved successfully")
    }

    /** Every TaskStatusRequest shape: the status code goes on the sender's taker entry of the activity. */
    private fun taskStatus(b: JsonObject): JsonObject {
        val a = act(idOf(b["task"])) ?: return res(1, "Task not found")
        val userId = idOf(b["from"])
        val code = b.s("status")
        val t = takers(a).find { it.s("userId") == userId }
        if (code == "5") {
            // Completion (admin): the activity and each of its takers.
            a.put("taskStatus" to "completed")
            takers(a).forEach { it.put("lastStatus" to "5") }
        } else if (t == null) {
            return res(1, "User is not assigned to this task")
        } else if (code == "8") {
            a.getAsJsonArray("listTaskTaker").remove(t)
            a.put("taskStatus" to "draft")
        } else {
            t.put("lastStatus" to code)
            b.s("travelStartTime").takeIf { it.isNotEmpty() }?.let { t.put("lastStartTime" to it) }
            b.s("travelEndTime").takeIf { it.isNotEmpty() }?.let { t.put("lastEndTime" to it) }
            // The end-of-day report (TaskStatusRequestForEod, status 6).
            if (b.has("taskcompletedDate") || code == "6") t.put("lastEodDate" to b.s("taskcompletedDate").ifEmpty { b.s("travelEndTime") }.ifEmpty { now() })
            if (code == "7") a.put("taskStatus" to "inprogress")
        }
        return res(0, STATUS_TEXT[code] ?: "Status updated").put("fromId" to userId.toIntOrNull(), "projectId" to idOf(b["project"]).toIntOrNull(),
            "taskId" to a.s("taskId").toInt(), "createdDate" to now(),
            *listOf("remarks", "startDateLatitude", "startDateLongitude", "endDateLatitude", "endDateLongitude", "observation", "actionTaken",
                "synopsis", "taskcompletedDate").filter { b.has(it) }.map { it to b[it] }.toTypedArray())
    }

    /** AssignTaskRequest: "self" makes the sender a taker, "admin" adds the listed users. */
    private fun assign(b: JsonObject): JsonObject {
        val a = act(b.s("taskId")) ?: return res(1, "Task not found")
        val self = b.s("assignType") == "self"
        val ids = if (self) listOf(b.s("fromId")) else b.getAsJsonArray("listUser")?.map { idOf(it) }.orEmpty()
        if (ids.isEmpty()) return res(1, "No users selected")
        val us = ids.map { user(it) ?: return res(1, "User $it not found") }
        us.filter { u -> takers(a).none { it.s("userId") == u.s("id") } }.forEach { u ->
            a.getAsJsonArray("listTaskTaker").add(JsonObject().put("status" to "Assigned", "lastStatus" to "", "userId" to u.s("id"),
                "userName" to name(u), "isClick" to if (self) 1 else 0, "lastEndTime" to "", "lastEodDate" to ""))
        }
        a.put("assignType" to b.s("assignType"))
        if (a.s("taskStatus") == "draft") a.put("taskStatus" to "assigned")
        return res(0, "Task assigned successfully").put("lastStatus" to (taker(a.s("taskId"), b.s("fromId"))?.s("lastStatus") ?: ""),
            "taskDTO" to JsonObject().put("id" to a.s("taskId").toInt(), "taskName" to a["taskName"], "taskStatus" to a["taskStatus"]))
    }

    /** ConversationData (taskId, Sender) and TaskConversation (task) shapes; file contents are stored as files. */
    private fun converse(b: JsonObject): JsonObject {
        val from = user(idOf(b["from"])) ?: return res(1, "User not found")
        val taskId = if (b.has("task")) idOf(b["task"]) else b.s("taskId")
        val toId = idOf(b["to"])
        val signal = b.s("signalId")
        val entryId = ++seq
        val list = objs(b.getAsJsonArray("listTaskConversationFiles"))
        if (list.isEmpty()) return res(1, "Nothing to send")
        val names = JsonArray()
        val entries = JsonArray()
        list.forEachIndexed { i, f ->
            val name = f.s("fileContent").takeIf { it.isNotEmpty() }?.let { save(decode(it), f.s("taskFileExt")) } ?: f.s("fileName")
            if (name.isNotEmpty()) names.add(name)
            // The id is the sender's signalId, as the app gives the message it shows at once.
            entries.add(JsonObject().put("dateOfFile" to now(), "description" to f.s("description"), "fileType" to f.s("fileType"), "fileName" to name,
                "fileSource" to b.s("requestType"), "fileSourceId" to entryId, "fileStatus" to "A", "taskId" to (taskId.toIntOrNull() ?: 0),
                "id" to if (list.size == 1 && signal.isNotEmpty()) signal else "$entryId-$i", "userId" to from.s("id").toInt()))
        }
        arr("conversations").add(JsonObject().put("taskId" to taskId, "fromId" to from.s("id"), "id" to "$entryId", "parentId" to b.s("parentId"),
            "signalId" to signal, "toId" to toId, "listTaskConversationFiles" to entries))
        return res(0, "Success").put("FCMUserId" to toId, "fileName" to names, "fromUser" to name(from), "fromUserId" to from.s("id").toInt(),
            "parentId" to b.s("parentId"), "signalId" to signal, "taskId" to (taskId.toIntOrNull() ?: 0), "toUser" to (user(toId)?.let(::name) ?: ""),
            "toUserId" to (toId.toIntOrNull() ?: 0))
    }

    /** The task's entries; with getTime only the files dated after it ("yyyy-MM-dd HH:mm:ss.SSS", UTC). */
    private fun conversations(taskId: String, since: String) = res(0, "Success").put("id" to (taskId.toIntOrNull() ?: 0),
        "listTaskConversation" to objs(arr("conversations")).filter { it.s("taskId") == taskId }.mapNotNull { e ->
            objs(e.getAsJsonArray("listTaskConversationFiles")).filter { since.isEmpty() || it.s("dateOfFile") > since }
                .takeIf { it.isNotEmpty() }?.let { kept -> e.deepCopy().put("listTaskConversationFiles" to kept.map { it.deepCopy() }.toJson()) }
        }.toJson())

    private fun save(bytes: ByteArray, ext: String): String {
        val name = "upload_${++seq}" + (if (ext.isNotBlank()) ".${ext.trimStart('.')}" else "")
        files[name] = bytes
        return name
    }

    private fun decode(b64: String): ByteArray = Base64.getMimeDecoder().decode(b64)

    private fun arr(name: String): JsonArray = db.getAsJsonArray(name)
    private fun objs(a: JsonArray?) = a?.map { it.asJsonObject }.orEmpty()
    private fun users() = objs(arr("users"))
    private fun user(id: String) = users().find { it.s("id") == id }
    private fun cards() = objs(arr("jobCards"))
    private fun card(id: String) = cards().find { it.s("id") == id }
    private fun acts(c: JsonObject) = objs(c.getAsJsonArray("listAllActivity"))
    private fun act(taskId: String) = cards().flatMap { acts(it) }.find { it.s("taskId") == taskId }
    private fun takers(a: JsonObject) = objs(a.getAsJsonArray("listTaskTaker"))
    private fun taker(taskId: String, userId: String) = act(taskId)?.let { a -> takers(a).find { it.s("userId") == userId } }
    private fun groupsOf(u: JsonObject) = objs(arr("groups")).filter { g -> g.getAsJsonArray("members").any { idOf(it) == u.s("id") } }
    private fun isAdmin(u: JsonObject) = u.s("roleName") != "User" && u.s("roleName") != "Group Admin"
    private fun userOut(u: JsonObject) = u.deepCopy().put("password" to "")
    private fun name(u: JsonObject) = "${u.s("firstName")} ${u.s("lastName")}".trim()
    private fun List<JsonElement>.toJson() = JsonArray().also { a -> forEach { a.add(it) } }
    private fun JsonObject.put(vararg kv: Pair<String, Any?>) = apply {
        kv.forEach { (k, v) -> add(k, when (v) { is JsonElement -> v; is Number -> JsonPrimitive(v); is Boolean -> JsonPrimitive(v); else -> v?.let { JsonPrimitive("$it") } }) }
    }

    companion object {
        private val STATUS_TEXT = mapOf("7" to "Task started", "1" to "Task on hold", "2" to "Task resumed", "3" to "Task paused",
            "4" to "Task restarted", "5" to "Task completed", "8" to "Task deassigned", "9" to "Task ended", "6" to "End of day report saved")

        fun res(code: Int, text: String) = JsonObject().apply { addProperty("result_code", code); addProperty("result_text", text) }

        fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

        /** A plain value as text ("" when absent). */
        fun JsonObject.s(k: String): String = get(k)?.takeIf { it.isJsonPrimitive }?.let(::text) ?: ""

        /** Numbers without a fraction lose a ".0" (3.0 -> "3"). */
        private fun text(e: JsonElement) = if (e.asJsonPrimitive.isNumber) e.asString.removeSuffix(".0") else e.asString

        /** The id of a value or of an object such as From/Froms/Project/Tasks/Task/User ({"id": …}). */
        fun idOf(e: JsonElement?): String = when {
            e == null || e.isJsonNull -> ""
            e.isJsonPrimitive -> text(e)
            e.isJsonObject -> e.asJsonObject.let { o -> idOf(o["id"] ?: o["userId"] ?: o["taskId"] ?: o.entrySet().firstOrNull()?.value) }
            else -> ""
        }
    }
}
