package app.coroutine;

import c4.l_2;
import c4.p_2;

import p4.g_2;

import r3.h_2;
import r3.i_2;
import r3.n_2;

import u3.d_2;

import v3.b_2;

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
    public static final void resumeWithFailure(d_2 continuation, Throwable exception) {
        resumeWithError(continuation, exception);
    }

    /**
     * 以失败结果恢复协程，并重新抛出异常
     *
     * @param continuation 协程continuation
     * @param exception 异常
     */
    public static final void resumeWithError(d_2<?> continuation, Throwable exception) {
        h_2.a_2 companion = h_2.e;
        Object failure = i_2.a(exception);
        Object result = h_2.a(failure);
        
        @SuppressWarnings("unchecked")
        d_2<Object> cast = (d_2<Object>) continuation;
        cast.resumeWith(result);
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
            p_2<? super R, ? super d_2<? super T>, ? extends Object> block,
            R receiver,
            d_2<? super T> completion,
            l_2<? super Throwable, n_2> onCancellation
    ) {
        try {
            d_2<n_2> proxy = b_2.a(block, receiver, completion);
            d_2<n_2> safeProxy = b_2.b(proxy);
            n_2 result = n_2.a;
            Object completed = h_2.a(result);
            g_2.b(safeProxy, completed, onCancellation);
        } catch (Throwable throwable) {
            resumeWithFailure(completion, throwable);
        }
    }

    // 便捷方法，提供默认null回调
    public static /* synthetic */ void startCoroutineCancellable$default(
            p_2 block, Object receiver, d_2 completion, l_2 onCancellation, int mask, Object handler) {
        if ((mask & 4) != 0) {
            onCancellation = null;
        }
        startCoroutineCancellable(block, receiver, completion, onCancellation);
    }

    // 以 Unit 恢复 continuation，失败时交给 completion 处理
    public static final void resumeWithUnit(d_2<? super n_2> continuation, d_2<?> completion) {
        try {
            n_2 result = n_2.a;
            d_2 safeProxy = b_2.b(continuation);
            Object completed = h_2.a(result);
            g_2.c(safeProxy, completed, null, 2, null);
        } catch (Throwable t) {
            resumeWithFailure(completion, t);
        }
    }

    // 不声明受检异常地重新抛出任意 Throwable
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
