/*
 * Helpers that start a suspend lambda as a cancellable, dispatched coroutine, or resume a
 * continuation with Unit, and send any failure during startup to a completion continuation.
 * Failures go through resumeWithFailure to resumeWithError, which resumes the continuation with a
 * failed Result and then rethrows the same exception, so a caller sees both the failed resumption
 * and the throw.
 */
package app.coroutine;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

import kotlin.ResultKt;
import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

/**
 * 可取消协程的启动与恢复辅助方法
 */
public final class CoroutineHelpersKt {
    
    /**
     * 通用的协程失败处理方法
     *
     * @param continuation 协程continuation
     * @param exception 异常
     */
    public static final void resumeWithFailure(Continuation continuation, Throwable exception) {
        resumeWithError(continuation, exception);
    }

    /**
     * 以失败结果恢复协程，并重新抛出异常
     *
     * @param continuation 协程continuation
     * @param exception 异常
     */
    public static final void resumeWithError(Continuation<?> continuation, Throwable exception) {
        // createFailure wraps the exception in Kotlin's internal failure form, which resumeWith
        // reads as a failed result instead of a value.
        Object failure = ResultKt.createFailure(exception);
        
        @SuppressWarnings("unchecked")
        Continuation<Object> cast = (Continuation<Object>) continuation;
        cast.resumeWith(failure);
        // sneakyThrow never returns; its RuntimeException return type only lets this line be
        // written as a throw, so checked exceptions escape without a throws clause.
        throw sneakyThrow(exception);
    }

    /**
     * 安全的协程启动扩展函数
     *
     * @param block suspend lambda函数
     * @param receiver 接收者
     * @param completion 协程continuation
     * @param onCancellation 取消时的回调
     * @param <R> 接收者类型
     * @param <T> 返回值类型
     */
    public static final <R, T> void startCoroutineCancellable(
            Function2<? super R, ? super Continuation<? super T>, ? extends Object> block,
            R receiver,
            Continuation<? super T> completion,
            Function1<? super Throwable, Unit> onCancellation
    ) {
        try {
            Continuation<Unit> proxy = IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion);
            // Intercepting wraps the raw coroutine with the dispatcher from completion's context,
            // so the first step runs through that dispatcher and observes cancellation instead of
            // running inline.
            Continuation<Unit> safeProxy = IntrinsicsKt.intercepted(proxy);
            DispatchedContinuationKt.resumeCancellableWith(safeProxy, Unit.INSTANCE, onCancellation);
        } catch (Throwable throwable) {
            resumeWithFailure(completion, throwable);
        }
    }

    // 便捷方法，提供默认null回调
    public static /* synthetic */ void startCoroutineCancellable$default(
            Function2 block, Object receiver, Continuation completion, Function1 onCancellation, int mask, Object handler) {
        // When the mask has bit value 4 set, the caller omitted the callback, so onCancellation
        // becomes null before delegating.
        if ((mask & 4) != 0) {
            onCancellation = null;
        }
        startCoroutineCancellable(block, receiver, completion, onCancellation);
    }

    // 以 Unit 恢复 continuation，失败时交给 completion 处理
    public static final void resumeWithUnit(Continuation<? super Unit> continuation, Continuation<?> completion) {
        try {
            Continuation safeProxy = IntrinsicsKt.intercepted(continuation);
            DispatchedContinuationKt.resumeCancellableWith(safeProxy, Unit.INSTANCE, null);
        } catch (Throwable t) {
            resumeWithFailure(completion, t);
        }
    }

    // 不声明受检异常地重新抛出任意 Throwable
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked at run time, so the original Throwable is thrown unchanged.
        throw (T) thrown;
    }
}
