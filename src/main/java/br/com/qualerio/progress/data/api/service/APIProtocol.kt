/*
 * Declares, as a Retrofit interface, the HTTP calls the app makes to its backend for onboarding,
 * profile, feed, weekly chat, exercise logging, trainings, settings, subscriptions and training
 * plans. Retrofit builds each request from the annotations, filling path segments from @Path
 * arguments and the body from @Body, @Part or @PartMap arguments. Methods returning Single are
 * consumed through RxJava and emit one converted response or an error. Methods returning Call send
 * nothing until the caller executes or enqueues them. The companion object supplies two base URLs
 * read from string resources and a log tag.
 */
package br.com.qualerio.progress.data.api.service

import br.com.qualerio.progress.R
import br.com.qualerio.progress.WorkoutApplication
import br.com.qualerio.progress.data.model.InstaName
import br.com.qualerio.progress.data.model.PlanWeek
import br.com.qualerio.progress.data.model.ProfileName
import br.com.qualerio.progress.data.model.RatingModel
import br.com.qualerio.progress.data.model.Steps
import br.com.qualerio.progress.data.model.WorkoutSession
import br.com.qualerio.progress.data.model.requests.BirthdateRequest
import br.com.qualerio.progress.data.model.requests.ChatRequest
import br.com.qualerio.progress.data.model.requests.ChatWeekRequest
import br.com.qualerio.progress.data.model.requests.CommentRequest
import br.com.qualerio.progress.data.model.requests.CorporateRedeemRequest
import br.com.qualerio.progress.data.model.requests.ExerciseRequest
import br.com.qualerio.progress.data.model.requests.ExercisesListRequest
import br.com.qualerio.progress.data.model.requests.FeedRequest
import br.com.qualerio.progress.data.model.requests.FilterRequest
import br.com.qualerio.progress.data.model.requests.GenderRequest
import br.com.qualerio.progress.data.model.requests.GoogleFitExerciseRequest
import br.com.qualerio.progress.data.model.requests.HeightRequest
import br.com.qualerio.progress.data.model.requests.HistoryRequest
import br.com.qualerio.progress.data.model.requests.HomeRequest
import br.com.qualerio.progress.data.model.requests.LibraryRequest
import br.com.qualerio.progress.data.model.requests.LikesRequest
import br.com.qualerio.progress.data.model.requests.LogExerciseRequest
import br.com.qualerio.progress.data.model.requests.LogRequest
import br.com.qualerio.progress.data.model.requests.LoginMessage
import br.com.qualerio.progress.data.model.requests.LoginMessageRequest
import br.com.qualerio.progress.data.model.requests.PostCommentRequest
import br.com.qualerio.progress.data.model.requests.PostCommentsRequest
import br.com.qualerio.progress.data.model.requests.PostRequest
import br.com.qualerio.progress.data.model.requests.ReceiptRequest
import br.com.qualerio.progress.data.model.requests.SearchTermRequest
import br.com.qualerio.progress.data.model.requests.SettingsRequest
import br.com.qualerio.progress.data.model.requests.SubscriptionAdminRequest
import br.com.qualerio.progress.data.model.requests.SubscriptionScreenRequest
import br.com.qualerio.progress.data.model.requests.TargetWeightRequest
import br.com.qualerio.progress.data.model.requests.TosRequest
import br.com.qualerio.progress.data.model.requests.TrainingGeneratedRequest
import br.com.qualerio.progress.data.model.requests.TrainingPlanParametersPostRequest
import br.com.qualerio.progress.data.model.requests.TrainingRequest
import br.com.qualerio.progress.data.model.requests.WeeksRequest
import br.com.qualerio.progress.data.model.requests.WeightRequest
import br.com.qualerio.progress.data.model.requests.WorkoutRequest
import br.com.qualerio.progress.data.model.requestscancelSubscription.ProfileRequest
import br.com.qualerio.progress.data.model.responses.BaseResponse
import br.com.qualerio.progress.data.model.responses.CorporateRedeemResponse
import br.com.qualerio.progress.data.model.responses.SearchTrainingsResponse
import br.com.qualerio.progress.data.model.responses.SubscriptionAdminResponse
import br.com.qualerio.progress.data.model.responses.TosResponse
import br.com.qualerio.progress.data.model.responses.TrainingPlanParametersResponse
import br.com.qualerio.progress.data.model.responses.TrainingPlanResponse
import br.com.qualerio.progress.data.model.responses.TrainingPlanWeekEditResponse
import br.com.qualerio.progress.data.model.responses.TrainingPlanWeekResponse
import br.com.valsatro.app.util.DynamicLinkManager.PartnersResponse

import io.reactivex.Single

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.Url

/**
 * Every fixed path here starts with a slash, so Retrofit resolves it against the host of the base
 * URL and drops any path the base URL carries, unlike the relative paths in ChatService.
 */
interface APIProtocol {

    /**
     * Auth
     */

    @POST("/onboarding")
    fun postOnboarding(): Single<LoginMessageRequest>

    /**
     * Same endpoint as the no-argument overload, which Retrofit sends as a POST with an empty
     * body; this overload sends the given message through the configured converter instead.
     */
    @POST("/onboarding")
    fun postOnboarding(@Body data: LoginMessage?): Single<LoginMessageRequest>

    @GET("/tos")
    fun getTos(): Single<TosResponse>

    /**
     * A raw Call does nothing until the caller executes or enqueues it, and the ResponseBody it
     * yields has to be closed by the caller; the same holds for each Call<ResponseBody> method
     * below.
     */
    @POST("/tos/accept")
    fun postAcceptedTos(@Body tosRequest: TosRequest): Call<ResponseBody>

    @POST("/rating")
    fun postRating(@Body rating: RatingModel) : Call<ResponseBody>

    /**
     * Onboarding
     */

    @POST("/profile/gender")
    fun postProfileGender(@Body gender: GenderRequest): Single<ProfileRequest>

    /**
     * Each profile field has its own endpoint, and each one answers with a whole ProfileRequest
     * rather than a bare status.
     */
    @POST("/profile/birthdate")
    fun postProfileBirthdate(@Body birthdate: BirthdateRequest): Single<ProfileRequest>

    @POST("/profile/height")
    fun postProfileHeight(@Body height: HeightRequest): Single<ProfileRequest>

    @POST("/profile/name")
    fun postProfileName(@Body name: ProfileName): Single<ProfileRequest>

    @POST("/profile/weight")
    fun postProfileWeight(@Body weight: WeightRequest): Single<ProfileRequest>

    @POST("/profile/weight_goal")
    fun postProfileTargetWeight(@Body targetWeight: TargetWeightRequest): Single<ProfileRequest>

    /**
     * The caller builds the MultipartBody.Part, so the form field name and file name it carries
     * are set there, not here.
     */
    @Multipart
    @POST("/profile/avatar")
    fun postProfileImage(@Part image: MultipartBody.Part): Single<ProfileRequest>

    @POST("/profile/instagram")
    fun postInstaName(@Body name: InstaName): Single<ResponseBody>

    /**
     * Home
     */

    @GET("/home")
    fun getHome(): Single<HomeRequest>

    /**
     * Feed
     */

    @GET("/feed")
    fun getFeed(): Single<FeedRequest>

    /**
     * Retrofit URL-encodes the id into the path, so an id of "a b" gives /feed/a%20b/like.
     */
    @POST("/feed/{postId}/like")
    fun postLike(@Path("postId") postId: String): Single<PostRequest>

    @GET("/feed/{postId}/likes")
    fun getLikes(@Path("postId") postId: String): Single<LikesRequest>

    @GET("/feed/{postId}/comments")
    fun getComments(@Path("postId") postId: String): Single<PostCommentsRequest>

    @POST("/feed/{postId}/comment")
    fun postComment(
        @Path("postId") postId: String,
        @Body comment: CommentRequest
    ): Single<PostCommentRequest>

    /**
     * Deletion is a POST to the comment's own path, not an HTTP DELETE, and the reply uses the
     * PostCommentsRequest type that getComments also returns.
     */
    @POST("/feed/{postId}/comment/{commentId}")
    fun deleteComment(
        @Path("postId") postId: String,
        @Path("commentId") commentId: String
    ): Single<PostCommentsRequest>

    /**
     * Like deleteComment, a POST to the post's own path.
     */
    @POST("/feed/{postId}")
    fun deletePost(@Path("postId") postId: String): Single<BaseResponse>

    @POST("/v2/assinatura/assinatura/prepare")
    fun postEmailToSubsAdmin(@Body request: SubscriptionAdminRequest) : Single<SubscriptionAdminResponse>

    /**
     * Chat
     */

    @GET("/chat")
    fun getChat(): Single<ChatRequest>

    /**
     * Uses the same /chat path as getChat, with a different HTTP method, and its reply is parsed
     * into the same ChatRequest type.
     */
    @POST("/chat")
    fun postChat(@Body data: LoginMessage?): Single<ChatRequest>

    /**
     * Week
     */

    @GET("/weeks")
    fun getWeeks(): Single<WeeksRequest>

    /**
     * The week calls here take the week id as the segment after /week and all answer with a
     * ChatWeekRequest.
     */
    @POST("/week/{weekId}")
    fun answerWeekChat(
        @Path("weekId") weekId: String,
        @Body data: LoginMessage?
    ): Single<ChatWeekRequest>

    @POST("/week/{weekId}/log_exercise")
    fun postLogExercise(
        @Path("weekId") weekId: String,
        @Body data: LogExerciseRequest
    ): Single<ChatWeekRequest>

    /**
     * Has no body, so Retrofit sends an empty POST body and only the week id in the path says
     * which week is meant.
     */
    @POST("/week/{weekId}/add_exercise_suggestion")
    fun postAddExerciseSuggestion(
        @Path("weekId") weekId: String
    ): Single<ChatWeekRequest>

    /**
     * EXERCISES
     */

    @GET("/exercises")
    fun getExercisesList(): Single<ExercisesListRequest>

    @GET("/exercise/{exerciseId}")
    fun getExercise(@Path("exerciseId") exerciseId: String): Single<ExerciseRequest>

    /**
     * Log Exercise
     */

    @POST("/log")
    fun postLog(
        @Body data: LogExerciseRequest
    ): Single<LogRequest>

    /**
     * Deletes through a POST to a /delete suffix rather than an HTTP DELETE.
     */
    @POST("/user_exercise/{userExerciseId}/delete")
    fun postDeleteLog(
        @Path("userExerciseId") userExerciseId: String
    ): Single<BaseResponse>

    @Multipart
    @POST("/log")
    fun postLogWithImage(
        @PartMap partMap: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part image: MultipartBody.Part
    ): Single<LogRequest>

    /**
     * Profile
     */

    @GET("/profile")
    fun getProfile(): Single<ProfileRequest>

    @GET("/profile/{profileId}")
    fun getProfileById(@Path("profileId") profileId: String): Single<ProfileRequest>

    @GET("/profile/{profileId}/badges")
    fun getBadges(@Path("profileId") profileId: String): Single<ProfileRequest>

    /**
     * Training
     */

    @GET("/training/{workoutId}/filters")
    fun getTrainingFilters(@Path("workoutId") trainingId: String): Single<FilterRequest>

    /**
     * Both this call and getTrainingFilters fill the {workoutId} placeholder from the argument
     * named trainingId. The body has the same FilterRequest type that the filters call returns.
     */
    @POST("/training/{workoutId}/generate")
    fun generateTraining(
        @Path("workoutId") trainingId: String,
        @Body filters: FilterRequest
    ): Single<TrainingGeneratedRequest>

    @GET("/training/{trainingId}")
    fun getTraining(@Path("trainingId") trainingId: String): Single<TrainingRequest>

    @GET("/training/{trainingId}/{workoutId}")
    fun getWorkout(
        @Path("trainingId") trainingId: String,
        @Path("workoutId") workoutId: String
    ): Single<WorkoutRequest>

    /**
     * Workout Steps
     */

    @POST("/training/{trainingId}/{workoutId}/session/start")
    fun postSessionStart(
        @Path("trainingId") trainingId: String,
        @Path("workoutId") workoutId: String,
        @Body sessionParams: WorkoutSession
    ): Call<ResponseBody>

    /**
     * Start, quit and complete share the same two path ids and the same WorkoutSession body, and
     * differ only in the last path segment.
     */
    @POST("/training/{trainingId}/{workoutId}/session/quit")
    fun postSessionQuit(
        @Path("trainingId") trainingId: String,
        @Path("workoutId") workoutId: String,
        @Body sessionParams: WorkoutSession
    ): Call<ResponseBody>

    @POST("/training/{trainingId}/{workoutId}/session/complete")
    fun postSessionComplete(
        @Path("trainingId") trainingId: String,
        @Path("workoutId") workoutId: String,
        @Body sessionParams: WorkoutSession
    ): Call<ResponseBody>

    /**
     * Same /training/search path that getTrainingsForSearch reads with GET; this POST sends a
     * search term instead.
     */
    @POST("/training/search")
    fun postSearchTerm(@Body term: SearchTermRequest) : Call<ResponseBody>

    /**
     * Continuous Workout Steps
     */

    @POST("/content/{trainingId}/{workoutId}/session/start")
    fun postContentStart(
        @Path("trainingId") trainingId: String,
        @Path("workoutId") workoutId: String,
        @Body sessionParams: WorkoutSession
    ): Call<ResponseBody>

    /**
     * The /content session calls take the same arguments as the /training session calls and differ
     * only in the first path segment.
     */
    @POST("/content/{trainingId}/{workoutId}/session/quit")
    fun postContentQuit(
        @Path("trainingId") trainingId: String,
        @Path("workoutId") workoutId: String,
        @Body sessionParams: WorkoutSession
    ): Call<ResponseBody>

    @POST("/content/{trainingId}/{workoutId}/session/complete")
    fun postContentComplete(
        @Path("trainingId") trainingId: String,
        @Path("workoutId") workoutId: String,
        @Body sessionParams: WorkoutSession
    ): Call<ResponseBody>

    /**
     * GoogleFit Exercises
     */

    @POST("/tracker")
    fun sendGoogleFitImportedExercises(@Body exercises: GoogleFitExerciseRequest): Call<ResponseBody>

    /**
     * Steps
     */

    @POST("/steps")
    fun postSteps(@Body steps: Steps): Call<ResponseBody>

    /**
     * History
     */

    @GET("/history")
    fun getHistory(): Single<HistoryRequest>

    /**
     * Alarms
     */

    @GET("/settings")
    fun getAlarms(): Single<SettingsRequest>

    /**
     * Posts the whole settings object and yields a raw body, while the three calls after it each
     * return a SettingsRequest.
     */
    @POST("/settings")
    fun sendAlarms(@Body settings: SettingsRequest): Single<ResponseBody>

    @POST("/settings/tracker")
    fun setAlarmsTracker(@Body settings: SettingsRequest): Single<SettingsRequest>

    @POST("/settings/alertSedentary")
    fun setAlarmsSedentary(@Body settings: SettingsRequest): Single<SettingsRequest>

    @POST("/settings/alertExercise")
    fun setAlarmsAlertExercise(@Body settings: SettingsRequest): Single<SettingsRequest>

    /**
     * Library
     */

    @GET("/library")
    fun getLibrary(): Single<LibraryRequest>


    /**
     * Share
     */

    @GET
    fun getFromPartnerURL(@Url url : String) : Call<PartnersResponse>

    /**
     * The Int is formatted into the path, so 30 gives /training/random/30; the reply has the same
     * type as the reply from generateTraining.
     */
    @GET("/training/random/{duration}")
    fun getRandomTraining(@Path("duration") duration: Int) : Single<TrainingGeneratedRequest>


    /**
     * Subscription
     */

    @POST("/subscription")
    fun postInappReceipt(@Body receiptRequest: ReceiptRequest) : Call<Void>

    @GET("/subscription/screen")
    fun getSubscriptionScreen(): Single<SubscriptionScreenRequest>

    /**
     * Takes the same ReceiptRequest as postInappReceipt but posts it to another path and returns
     * the raw body, whereas Call<Void> there makes Retrofit discard the body.
     */
    @POST("/assinatura/numee/inapp")
    fun postInappReceiptDS(@Body receiptRequest: ReceiptRequest) : Call<ResponseBody>


    /**
     * Corporate
     */

    @POST("/corporate/redeem")
    fun postCorporateRedeem(@Body corporateRedeemRequest: CorporateRedeemRequest) : Single<CorporateRedeemResponse>


    /**
     * Plan
     */

    @GET("/plan")
    fun getTrainingPlan(): Single<TrainingPlanResponse>

    /**
     * Returns one week in the TrainingPlanWeekResponse type that postTrainingPlanWeekEdited also
     * answers with.
     */
    @GET("/plan/today")
    fun getTodayTrainingPlan(): Single<TrainingPlanWeekResponse>

    @GET("/plan/edit")
    fun getTrainingPlanParametersEdit(): Single<TrainingPlanParametersResponse>

    /**
     * Pairs with getTrainingPlanParametersEdit: that call reads the parameters from /plan/edit,
     * and this one posts edited parameters to /plan/update.
     */
    @POST("/plan/update")
    fun postTrainingPlanParametersEdited(@Body trainingPlanParametersPostRequest: TrainingPlanParametersPostRequest) : Call<ResponseBody>

    @GET("/plan_weeks/{weekId}/edit")
    fun getTrainingPlanWeekEdit(@Path("weekId") weekId: String): Single<TrainingPlanWeekEditResponse>

    /**
     * Addressed by the same weekId as getTrainingPlanWeekEdit; the edited PlanWeek goes in the
     * body.
     */
    @POST("/plan_weeks/{weekId}/update")
    fun postTrainingPlanWeekEdited(@Path("weekId") weekId: String, @Body weekDays: PlanWeek): Single<TrainingPlanWeekResponse>


    /**
     * Search
     */

    @GET("/training/search")
    fun getTrainingsForSearch() : Single<SearchTrainingsResponse>



    companion object {

        val TAG: String
            get() = "NM-API"

        // A computed property with no stored value, so every read fetches the string resource
        // again through WorkoutApplication.getContext().
        val API_URL: String
            get() = WorkoutApplication.getContext().resources.getString(R.string.root_url)

        // A second root, read the same way as API_URL from a separate string resource.
        val API_DS_URL: String
            get() = WorkoutApplication.getContext().resources.getString(R.string.ds_root_url)

    }

}
