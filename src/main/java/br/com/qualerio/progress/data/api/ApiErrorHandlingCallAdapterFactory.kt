package br.com.qualerio.progress.data.api

import io.reactivex.Single
import io.reactivex.functions.Function
import java.lang.reflect.Type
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
            // Service methods must return Single for this cast to hold. Only the error path
            // changes; success values pass through untouched.
            return (wrapped.adapt(call) as Single<Any>).onErrorResumeNext(Function { throwable: Throwable ->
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
