/*
 * Declares the app's HTTP endpoints as a Retrofit interface, with paths resolved against the base
 * URL of the Retrofit instance that creates it. Form methods send @Field values as URL-encoded
 * pairs, and @Body methods pass an object to the configured converter. Every method except
 * getJobChecklistDetail returns an unstarted Call, which the caller must execute or enqueue.
 * getJobChecklistDetail is a suspend function that returns the parsed list directly. Paths such as
 * taskStatus and taskConversationEntry are shared by methods that differ only in the body type
 * they send.
 */
package com.dalmeren.hm

import com.dalmeren.hm.model.ApiResponseCheckList
import com.dalmeren.hm.model.ApiResponseNotification
import com.dalmeren.hm.model.AssignTaskRequest
import com.dalmeren.hm.model.AudioVideoCallRespone
import com.dalmeren.hm.model.CallNotificationRequest
import com.dalmeren.hm.model.CheckListDetails
import com.dalmeren.hm.model.ChecklistItem
import com.dalmeren.hm.model.CompleteJobcardResponse
import com.dalmeren.hm.model.ConversationData
import com.dalmeren.hm.model.GroupListDataItem
import com.dalmeren.hm.model.JobCardDataItem
import com.dalmeren.hm.model.JobResponseCheckPunch
import com.dalmeren.hm.model.Location
import com.dalmeren.hm.model.LoginData
import com.dalmeren.hm.model.MessageResponse
import com.dalmeren.hm.model.ResponseData
import com.dalmeren.hm.model.TaskConversation
import com.dalmeren.hm.model.TaskConversationResponse
import com.dalmeren.hm.model.TaskDetailsItem
import com.dalmeren.hm.model.TaskStatusRequest
import com.dalmeren.hm.model.TaskStatusRequestDeassign
import com.dalmeren.hm.model.TaskStatusRequestForEod
import com.dalmeren.hm.model.TaskStatusRequestForPunching
import com.dalmeren.hm.model.TaskStatusRequestForResume
import com.dalmeren.hm.model.TaskStatusRequestPause
import com.dalmeren.hm.model.TaskStatusRequestStart
import com.dalmeren.hm.model.TaskStatusResponse
import com.dalmeren.hm.model.UpdateResponse
import com.dalmeren.hm.model.UserListDataItem
import com.dalmeren.hm.model.UserUpdateData

import okhttp3.MultipartBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface ApiService {
    @FormUrlEncoded
    @POST("loginMobile")
    fun signIn(
        @Field("email") email: String,
        @Field("password") password: String,
        @Field("version") version: String
    ): Call<LoginData>

    /**
     * The only GET here: userId goes into the query string, so userId = 7 requests
     * getAllJobLatestData?userId=7.
     */
    @GET("getAllJobLatestData")
    fun getAllJobLatestData(@Query("userId") userId: Int): Call<JobResponseCheckPunch>
    @FormUrlEncoded
    @POST("getJobForAllTasks")
    fun getTasks(
        @Field("userId") userId: String?,
        @Field("projectId") projectId: String?
    ): Call<List<TaskDetailsItem>>
    @FormUrlEncoded
    @POST("projectCompleted")
    fun getCompletedTasks(
        @Field("userId") userId: String?,
        @Field("projectId") projectId: String?
    ): Call<CompleteJobcardResponse>
    @FormUrlEncoded
    @POST("getJobDetailLists")
    fun getAllJobDetails(
        @Field("userId") userId: Int,
        @Field("projectId") projectId: Int,
        @Field("miniProjectId") miniProjectId: Int
    ): Call<List<JobCardDataItem>>
    @POST("updateUserDetails")
    fun updateUser(@Body userData: UserUpdateData): Call<UpdateResponse>
    @POST("userCurrentLocationDetails")
    fun sendLocationDetails(@Body locationRequestBody: Location): Call<Void>

    /**
     * The map becomes a JSON object whose keys and values are all strings, and the header sets
     * Content-Type explicitly for this request.
     */
    @Headers("Content-Type: application/json")
    @POST("updateNotificationStatus")
    fun updateNotificationStatus(@Body requestBody: Map<String, String>): Call<ApiResponseNotification>
    @FormUrlEncoded
    @POST("getJobChecklistDetails")
    fun getJobChecklistDetails(
        @Field("userId") userId: Int,
        @Field("projectId") projectId: Int
    ):  Call<List<ChecklistItem>>

    /**
     * This uses the same endpoint and fields as getJobChecklistDetails, but it must be called from
     * a coroutine. With Retrofit's suspend support it throws instead of returning when the request
     * fails or the status is not successful.
     */
    @FormUrlEncoded
    @POST("getJobChecklistDetails")
    suspend fun getJobChecklistDetail(
        @Field("userId") userId: Int,
        @Field("projectId") projectId: Int
    ): List<ChecklistItem>
    @POST("assignTask")
    fun assignTask(@Body request: AssignTaskRequest): Call<ResponseData>
    /**
     * Every taskStatus method posts to the same path. Which request class the caller passes
     * decides the body the server receives.
     */
    @POST("taskStatus")
    fun sendTaskStatus(@Body request: TaskStatusRequest): Call<TaskStatusResponse>
    /**
     * This overload of sendTaskStatus is picked at compile time when the argument is a
     * TaskStatusRequestForEod.
     */
    @POST("taskStatus")
    fun sendTaskStatus(@Body request: TaskStatusRequestForEod): Call<TaskStatusResponse>

    @POST("taskStatus")
    fun sendTaskStatusDeassign(@Body request: TaskStatusRequestDeassign): Call<TaskStatusResponse>

    @POST("taskStatus")
    fun sendTaskStatusStart(@Body request: TaskStatusRequestStart): Call<TaskStatusResponse>

    @POST("taskStatus")
    fun sendTaskStatusPause(@Body request: TaskStatusRequestPause): Call<TaskStatusResponse>

    @POST("taskStatus")
    fun sendTaskStatusForResume(@Body request: TaskStatusRequestForResume): Call<TaskStatusResponse>
    @POST("taskStatus")
    fun sendTaskStatusForPunching(@Body request: TaskStatusRequestForPunching): Call<TaskStatusResponse>


    @POST("saveCheckListDataDetails")
    fun saveCheckListDataDetails(@Body checkListDetails: CheckListDetails): Call<ApiResponseCheckList>

    @POST("callNotification")
    fun sendNotification(@Body request: CallNotificationRequest): Call<AudioVideoCallRespone>

    @POST("taskConversationEntry")
    fun uploadVideo(@Body videoData: ConversationData): Call<TaskConversationResponse>

    @POST("taskConversationEntry")
    fun taskConversations(@Body conversation: TaskConversation): Call<TaskConversationResponse>

    @Multipart
    @POST("uploadMultiMediaFiles")
    fun uploadFile(@Part file: MultipartBody.Part): Call<String>
    @FormUrlEncoded
    @POST("getTaskConversactions")
    fun getTaskConversations(
        @Field("userId") userId: Int,
        @Field("taskId") taskId: Int,
    ): Call<MessageResponse>
    /**
     * Adds getTime to the form; the two-field overload above sends the same request without it.
     */
    @FormUrlEncoded
    @POST("getTaskConversactions")
    fun getTaskConversations(
        @Field("userId") userId: Int,
        @Field("taskId") taskId: Int,
        @Field("getTime") getTime: String
    ): Call<MessageResponse>
    @FormUrlEncoded
    @POST("getListOfUsers")
    fun getContactList(
        @Field("userId") userId: Int
    ): Call<List<UserListDataItem>>

    @FormUrlEncoded
    @POST("listGroupMember")
    fun getGroupList(
        @Field("userId") userId: Int
    ): Call<List<GroupListDataItem>>
}
