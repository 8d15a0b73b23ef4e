/*
 * Exposes callback-style wrappers around the reactive API service for feed, profile, badge, like,
 * comment and delete requests. Each method takes the service from APIClient and passes the request
 * through execute, which comes from BasePresenter and is built from the two executors the
 * constructor receives. It then subscribes with a success lambda and an error lambda, and adds the
 * subscription to compositeDisposable. When the service is null, the method returns without
 * calling either callback. Most handlers forward data only when the response's success flag is
 * true, and some post EventBus or Analytics events before the caller's callback runs.
 */
package br.com.qualerio.progress.presentation.presenters

import br.com.qualerio.progress.analytics.Analytics
import br.com.qualerio.progress.data.api.APIClient
import br.com.qualerio.progress.data.model.Badge
import br.com.qualerio.progress.data.model.Feed
import br.com.qualerio.progress.data.model.InstaName
import br.com.qualerio.progress.data.model.PostComment
import br.com.qualerio.progress.data.model.Profile
import br.com.qualerio.progress.data.model.ProfileName
import br.com.qualerio.progress.data.model.events.DeleteCommentEvent
import br.com.qualerio.progress.data.model.events.DeletePostEvent
import br.com.qualerio.progress.data.model.events.PostUpdateEvent
import br.com.qualerio.progress.data.model.events.ShowCaseEvent
import br.com.qualerio.progress.data.model.requests.BirthdateRequest
import br.com.qualerio.progress.data.model.requests.CommentRequest
import br.com.qualerio.progress.data.model.requests.GenderRequest
import br.com.qualerio.progress.data.model.requests.HeightRequest
import br.com.qualerio.progress.data.model.requests.LikesRequest
import br.com.qualerio.progress.data.model.requests.TargetWeightRequest
import br.com.qualerio.progress.data.model.requests.WeightRequest
import br.com.qualerio.progress.di.PostThreadExecutor
import br.com.qualerio.progress.di.ThreadExecutor
import br.com.qualerio.progress.presentation.base.BasePresenter

import io.reactivex.rxkotlin.addTo

import java.io.File

import javax.inject.Inject

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.greenrobot.eventbus.EventBus

/**
 * Created by injection. The ThreadExecutor and PostThreadExecutor are passed unchanged to
 * BasePresenter, which provides execute and compositeDisposable.
 */
class FeedPresenter
@Inject constructor(
        subscriberOn: ThreadExecutor,
        observerOn: PostThreadExecutor
) : BasePresenter(subscriberOn, observerOn) {

    // On a response whose success flag is true, this posts ShowCaseEvent(true) and then passes the
    // posts to onSuccess. A response with success false calls neither callback. Because onError is
    // optional, a failure with no handler is simply ignored.
    fun getFeed(onSuccess: (List<Feed>) -> Unit,
                onError: ((Throwable) -> Unit)? = null) {
        // The safe call turns the whole request into a no-op when reactiveService is null, and in
        // that case no callback fires.
        APIClient.reactiveService?.let {
            // Adding the subscription to compositeDisposable ties it to the presenter. Once that
            // container is disposed, the subscription is cancelled and neither lambda runs.
            execute(it.getFeed())
                    .subscribe(
                            {
                                if (it.success) {
                                    // The event is posted before onSuccess, so subscribers on the
                                    // default bus receive it before the caller handles the posts.
                                    EventBus.getDefault().post(ShowCaseEvent(true))
                                    onSuccess(it.posts)
                                }
                            }, {
                        // Inside this lambda, `it` is the Throwable, which shadows the service
                        // that the outer let also named `it`.
                        onError?.invoke(it)
                    })
                    .addTo(compositeDisposable)
        }
    }

    // Follows the same flow as getFeed but returns the badges plus a posts list that the callback
    // type allows to be null. Failures are printed to the stack trace before onError runs.
    fun getProfile(onSuccess: (List<Badge>, List<Feed>?) -> Unit,
                   onError: ((Throwable) -> Unit)? = null) {
        APIClient.reactiveService?.let {
            execute(it.getProfile())
                    .subscribe(
                            {
                                if (it.success) {
                                    EventBus.getDefault().post(ShowCaseEvent(true))
                                    onSuccess(it.badges, it.posts)
                                }
                            }, {
                        it.printStackTrace()
                        onError?.invoke(it)
                    })
                    .addTo(compositeDisposable)
        }
    }

    // Loads a profile by its id. Unlike getProfile, it posts no ShowCaseEvent, and it passes
    // profileForId as the third callback argument.
    fun getProfileById(profileId: String, onSuccess: (List<Badge>, List<Feed>?, Profile) -> Unit,
                       onError: ((Throwable) -> Unit)? = null) {
        APIClient.reactiveService?.let {
            execute(it.getProfileById(profileId))
                    .subscribe(
                            {
                                if (it.success) {
                                    onSuccess(it.badges, it.posts, it.profileForId)
                                }
                            }, {
                        it.printStackTrace()
                        onError?.invoke(it)
                    })
                    .addTo(compositeDisposable)
        }
    }

    fun postProfileImage(file: File,
                         onSuccess: () -> Unit,
                         onError: ((Throwable) -> Unit)? = null) {
        // Wraps the file in a request body typed with the wildcard image media type. OkHttp reads
        // the file's bytes when the body is written, not at this line.
        val requestBody = RequestBody.create(MediaType.parse("image/*"), file)
        // Sends the file as a multipart form part named "image" and uses the file's own name as
        // the upload filename. For example, a file named avatar.jpg is uploaded with filename
        // avatar.jpg.
        val image: MultipartBody.Part = MultipartBody.Part.createFormData("image", file.name, requestBody)

        APIClient.reactiveService?.let {
            execute(it.postProfileImage(image))
                    .subscribe(
                            {
                                if (it.success) {
                                    onSuccess()
                                }
                            }, {
                        it.printStackTrace()
                        onError?.invoke(it)
                    })
                    .addTo(compositeDisposable)
        }
    }

    // Wraps the name in a ProfileName body. onSuccess takes no arguments, so only the response's
    // success flag matters.
    fun postProfileName(name: String,
                        onSuccess: () -> Unit,
                        onError: ((Throwable) -> Unit)? = null) {
        APIClient.reactiveService?.let {
            execute(it.postProfileName(ProfileName(name)))
                    .subscribe(
                            {
                                if (it.success) {
                                    onSuccess()
                                }
                            }, {
                        it.printStackTrace()
                        onError?.invoke(it)
                    })
                    .addTo(compositeDisposable)
        }
    }

    fun postInstaName(name: String,
                      onSuccess: () -> Unit,
                      onError: ((Throwable) -> Unit)? = null) {
        APIClient.reactiveService?.let {
            execute(it.postInstaName(InstaName(name)))
                    .subscribe(
                            {
                                // This handler does not check the success flag, so onSuccess runs
                                // for every response that arrives without an error.
                                onSuccess()
                            }, {
                        it.printStackTrace()
                        onError?.invoke(it)
                    })
                    .addTo(compositeDisposable)
        }
    }

    // The weight is sent as a Float inside WeightRequest; for example, 72.5f becomes
    // WeightRequest(72.5f).
    fun postProfileWeight(weight: Float,
                          onSuccess: () -> Unit,
                          onError: ((Throwable) -> Unit)? = null) {
        APIClient.reactiveService?.let {
            execute(it.postProfileWeight(WeightRequest(weight)))
                    .subscribe(
                            {
                                if (it.success) {
                                    onSuccess()
                                }
                            }, {
                        it.printStackTrace()
                        onError?.invoke(it)
                    })
                    .addTo(compositeDisposable)
        }
    }

    // Uses the same shape as postProfileWeight, but wraps the value in TargetWeightRequest and
    // calls postProfileTargetWeight.
    fun postProfileTargetWeight(weight: Float,
                                onSuccess: () -> Unit,
                                onError: ((Throwable) -> Unit)? = null) {
        APIClient.reactiveService?.let {
            execute(it.postProfileTargetWeight(TargetWeightRequest(weight)))
                    .subscribe(
                            {
                                if (it.success) {
                                    onSuccess()
                                }
                            }, {
                        it.printStackTrace()
                        onError?.invoke(it)
                    })
                    .addTo(compositeDisposable)
        }
    }

    // The height is an Int, so any fractional value has to be rounded by the caller before it
    // reaches HeightRequest.
    fun postProfileHeight(height: Int,
                          onSuccess: () -> Unit,
                          onError: ((Throwable) -> Unit)? = null) {
        APIClient.reactiveService?.let {
            execute(it.postProfileHeight(HeightRequest(height)))
                    .subscribe(
                            {
                                if (it.success) {
                                    onSuccess()
                                }
                            }, {
                        it.printStackTrace()
                        onError?.invoke(it)
                    })
                    .addTo(compositeDisposable)
        }
    }

    // The birthdate is forwarded as a raw string, and this class applies no format check.
    fun postProfileBirthdate(birthdate: String,
                             onSuccess: () -> Unit,
                             onError: ((Throwable) -> Unit)? = null) {
        APIClient.reactiveService?.let {
            execute(it.postProfileBirthdate(BirthdateRequest(birthdate)))
                    .subscribe(
                            {
                                if (it.success) {
                                    onSuccess()
                                }
                            }, {
                        it.printStackTrace()
                        onError?.invoke(it)
                    })
                    .addTo(compositeDisposable)
        }
    }

    // The gender is forwarded as a raw string inside GenderRequest, and this class applies no
    // validation.
    fun postProfileGender(gender: String,
                          onSuccess: () -> Unit,
                          onError: ((Throwable) -> Unit)? = null) {
        APIClient.reactiveService?.let {
            execute(it.postProfileGender(GenderRequest(gender)))
                    .subscribe(
                            {
                                if (it.success) {
                                    onSuccess()
                                }
                            }, {
                        it.printStackTrace()
                        onError?.invoke(it)
                    })
                    .addTo(compositeDisposable)
        }
    }

    // Returns the badge list for the given profile id, but only when the success flag is true.
    fun getBadges(profileId: String,
                  onSuccess: (List<Badge>) -> Unit,
                  onError: ((Throwable) -> Unit)? = null) {
        APIClient.reactiveService?.let {
            execute(it.getBadges(profileId))
                    .subscribe({
                        if (it.success) {
                            onSuccess(it.badges)
                        }
                    }, {
                        it.printStackTrace()
                        onError?.invoke(it)
                    })
                    .addTo(compositeDisposable)
        }
    }

    // On success, this logs the "like" Analytics event first and then passes the post returned by
    // the server to onSuccess.
    fun postLike(postId: String,
                 onSuccess: (Feed) -> Unit,
                 onError: ((Throwable) -> Unit)? = null) {
        APIClient.reactiveService?.let {
            execute(it.postLike(postId))
                    .subscribe({
                        if (it.success) {
                            Analytics.customEvent("like")
                            onSuccess(it.post)
                        }
                    }, {
                        it.printStackTrace()
                        onError?.invoke(it)
                    })
                    .addTo(compositeDisposable)
        }
    }

    // The whole response object, typed LikesRequest, goes to onSuccess without a success check, so
    // the caller has to inspect its contents.
    fun getLikes(postId: String,
                 onSuccess: (LikesRequest) -> Unit,
                 onError: ((Throwable) -> Unit)? = null) {
        APIClient.reactiveService?.let {
            execute(it.getLikes(postId))
                    .subscribe({
                        onSuccess(it)
                    }, {
                        onError?.invoke(it)
                    })
                    .addTo(compositeDisposable)
        }
    }

    // Delivers the post together with its comment list, but only on success. Failures are printed
    // before onError runs.
    fun getComments(postId: String,
                    onSuccess: (Feed, List<PostComment>) -> Unit,
                    onError: ((Throwable) -> Unit)? = null) {
        APIClient.reactiveService?.let {
            execute(it.getComments(postId))
                    .subscribe({
                        if (it.success) {
                            onSuccess(it.post, it.comments)
                        }
                    }, {
                        it.printStackTrace()
                        onError?.invoke(it)
                    })
                    .addTo(compositeDisposable)
        }
    }

    // Sends the text inside a CommentRequest. On success, it logs "comment" and returns both the
    // updated post and the new comment. Failures here are only forwarded, not printed.
    fun postComment(postId: String,
                    text: String,
                    onSuccess: (Feed, PostComment) -> Unit,
                    onError: ((Throwable) -> Unit)? = null) {
        APIClient.reactiveService?.let {
            execute(it.postComment(postId, CommentRequest(text)))
                    .subscribe({
                        if (it.success) {
                            Analytics.customEvent("comment")
                            onSuccess(it.post, it.comment)
                        }
                    }, {
                        onError?.invoke(it)
                    })
                    .addTo(compositeDisposable)
        }
    }

    // Both callbacks are optional. On success, it posts PostUpdateEvent with the returned post and
    // then DeleteCommentEvent with the requested commentId, and only after that calls onSuccess.
    fun deleteComment(postId: String,
                      commentId: String,
                      onSuccess: ((Feed, List<PostComment>) -> Unit)? = null,
                      onError: ((Throwable?) -> Unit)? = null) {
        APIClient.reactiveService?.let {
            execute(it.deleteComment(postId, commentId))
                    .subscribe({
                        if (it.success) {
                            Analytics.customEvent("delete_comment")
                            // Posting the updated post first means any listener that refreshes the
                            // post runs before the listener that removes the comment.
                            EventBus.getDefault().post(PostUpdateEvent(it.post))
                            EventBus.getDefault().post(DeleteCommentEvent(commentId))
                            onSuccess?.invoke(it.post, it.comments)
                        } else {
                            // A response with success false is reported as onError(null), which is
                            // why this onError accepts a nullable Throwable. Callers must handle
                            // that null case.
                            onError?.invoke(null)
                        }
                    }, {
                        onError?.invoke(it)
                    })
                    .addTo(compositeDisposable)
        }
    }

    // onSuccess defaults to an empty lambda, so a caller can rely on DeletePostEvent alone. Every
    // response that arrives without an error counts as success, whatever its contents.
    fun deletePost(postId: String,
                   onSuccess: () -> Unit = {},
                   onError: ((Throwable) -> Unit)? = null) {
        APIClient.reactiveService?.let {
            execute(it.deletePost(postId))
                    .subscribe({
                        Analytics.customEvent("delete_post")
                        // The event carries the postId argument, not data from the response, so
                        // listeners match on the id the caller passed in.
                        EventBus.getDefault().post(DeletePostEvent(postId))
                        onSuccess()
                    }, {
                        onError?.invoke(it)
                    })
                    .addTo(compositeDisposable)
        }
    }
}
