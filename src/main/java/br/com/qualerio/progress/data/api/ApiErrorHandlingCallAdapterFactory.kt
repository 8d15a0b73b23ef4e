package br.com.qualerio.progress.data.api

import br.com.qualerio.progress.data.model.events.ProfileUpdateEvent
import br.com.qualerio.progress.data.model.Profile
import br.com.qualerio.progress.data.preferences.AuthPreferences
import io.reactivex.Single
import io.reactivex.functions.Function
import java.lang.reflect.Type
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

/**
 * Wraps the RxJava2 adapter so errors from every adapted call reach subscribers already translated
 * by ApiExceptionMapper, not as raw Retrofit or IO exceptions.
 */
class ApiErrorHandlingCallAdapterFactory : CallAdapter.Factory() {

    private val original: RxJava2CallAdapterFactory = RxJava2CallAdapterFactory.create()

    override fun get(returnType: Type?, annotations: Array<Annotation>?, retrofit: Retrofit?): CallAdapter<in Any, out Any>? {
        return RxCallAdapterWrapper(original.get(returnType!!, annotations!!, retrofit!!) as CallAdapter<in Any, out Any>)
    }

    internal class RxCallAdapterWrapper(private val wrapped: CallAdapter<in Any, out Any>) : CallAdapter<Any, Single<Any>> {

        override fun responseType(): Type {
            return wrapped.responseType()!!
        }

        override fun adapt(call: Call<Any>): Single<Any> {
            // Service methods must return Single for this cast to hold. The profile that a response
            // carries is kept and handed to the screens that show it; errors are translated.
            return (wrapped.adapt(call) as Single<Any>).doOnSuccess { response ->
                // The answers' models share no type that holds the profile, only the member's name.
                (response.javaClass.methods.find { it.name == "getProfile" && it.parameterCount == 0 }?.invoke(response) as? Profile)?.let {
                    AuthPreferences.updateProfile(it)
                    EventBus.getDefault().post(ProfileUpdateEvent(it))
                }
            }.onErrorResumeNext(Function { throwable: Throwable ->
                Single.error(ApiExceptionMapper.map(throwable))
            })
        }
    }

    companion object {
        fun create(): CallAdapter.Factory {
            return ApiErrorHandlingCallAdapterFactory()
        }
    }

}
