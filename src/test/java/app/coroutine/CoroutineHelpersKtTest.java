package app.coroutine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoroutineHelpersKtTest {

    /** The caller's completion: keeps the Result the coroutine ends with. */
    static final class Completion implements Continuation<Object> {
        final CoroutineContext context;
        final CompletableFuture<Object> result = new CompletableFuture<>();

        Completion(CoroutineContext context) {
            this.context = context;
        }

        @Override
        public CoroutineContext getContext() {
            return context;
        }

        @Override
        public void resumeWith(Object result) {
            this.result.complete(result);
        }

        Object await() throws Exception {
            return result.get(10, TimeUnit.SECONDS);
        }
    }

    @Test
    public void blockThatCompletesResumesCompletionWithItsValue() throws Exception {
        Completion done = new Completion(Dispatchers.getDefault());
        Function2<String, Continuation<? super Object>, Object> block = (receiver, continuation) -> receiver + " done";
        CoroutineHelpersKt.startCoroutineCancellable(block, "job", done, null);
        assertEquals("job done", done.await());
    }

    @Test
    public void blockThatFailsResumesCompletionWithTheFailure() throws Exception {
        Completion done = new Completion(Dispatchers.getDefault());
        Function2<String, Continuation<? super Object>, Object> block = (receiver, continuation) -> {
            throw new IllegalStateException("boom");
        };
        CoroutineHelpersKt.startCoroutineCancellable(block, "job", done, null);
        Object result = done.await();
        assertEquals("boom", assertThrows(IllegalStateException.class, () -> ResultKt.throwOnFailure(result)).getMessage());
    }

    @Test
    public void cancelledJobSkipsTheBlockAndCallsOnCancellation() throws Exception {
        Job job = JobKt.Job(null);
        job.cancel((CancellationException) null);
        Completion done = new Completion(Dispatchers.getDefault().plus(job));
        AtomicInteger ran = new AtomicInteger();
        AtomicInteger cancelled = new AtomicInteger();
        Function2<String, Continuation<? super Object>, Object> block = (receiver, continuation) -> ran.incrementAndGet();
        CoroutineHelpersKt.startCoroutineCancellable(block, "job", done, cause -> {
            cancelled.incrementAndGet();
            return Unit.INSTANCE;
        });
        Object result = done.await();
        assertThrows(CancellationException.class, () -> ResultKt.throwOnFailure(result));
        assertEquals(0, ran.get());
        assertEquals(1, cancelled.get());
    }
}
