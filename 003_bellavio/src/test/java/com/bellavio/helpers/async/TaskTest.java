package com.bellavio.helpers.async;

import static org.junit.jupiter.api.Assertions.*;

import com.bellavio.helpers.Waiter;
import com.bellavio.helpers.async.dispatcher.ThreadDispatcher;
import com.bellavio.helpers.event.ArgEventSource;
import com.bellavio.helpers.event.EventSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TaskTest {

	private final ThreadDispatcher dispatcher = ThreadDispatcher.runOnNewThread("test dispatcher", false);
	private final BlockingQueue<Object> results = new ArrayBlockingQueue<>(10);

	@AfterEach
	void stop() {
		dispatcher.dispose();
	}

	private <T> T onDispatcher(java.util.function.Supplier<T> action) {
		Waiter<T> waiter = dispatcher.dispatchCreateGetWaiter(action);
		return waiter.waitBlocking();
	}

	@Test
	void taskRunsOffThreadAndCompletesOnTheDispatcher() throws Exception {
		onDispatcher(() -> {
			Thread dispatcherThread = Thread.currentThread();
			Task.runAsync(() -> Thread.currentThread() != dispatcherThread ? "worker" : "same thread")
					.awaitAndTranslate(x -> x + (Thread.currentThread() == dispatcherThread ? " done on dispatcher" : " done elsewhere"))
					.await(results::add);
			return null;
		});
		assertEquals("worker done on dispatcher", results.poll(5, TimeUnit.SECONDS));
	}

	@Test
	void cancelledTaskDropsItsResultAndHandlers() throws Exception {
		VTask task = onDispatcher(() -> {
			VTask delay = VTask.delay(0.05);
			delay.await(() -> results.add("delay fired"));
			Task<String> worker = Task.runAsync(() -> {
				try { Thread.sleep(10_000); return "finished"; }
				catch (InterruptedException e) { return "interrupted"; }
			});
			worker.await(results::add);
			worker.cancel();
			assertTrue(worker.isCancelled());
			return delay;
		});
		assertEquals("delay fired", results.poll(5, TimeUnit.SECONDS));
		assertTrue(task.isCompleted());
		assertNull(results.poll(300, TimeUnit.MILLISECONDS));
		assertThrows(IllegalStateException.class, task::cancel);
	}

	@Test
	void taskSourceCancelRunsTheCurrentHandlerAndCannotCancelRefuses() {
		List<String> calls = new ArrayList<>();
		TaskSource<String> source = new TaskSource<>(() -> calls.add("first"));
		source.CancelHandler = () -> calls.add("replaced");
		source.getTask().cancel();
		assertEquals(List.of("replaced"), calls);

		VTaskSource fixed = new VTaskSource(TaskSourceBase.CANNOT_CANCEL);
		assertThrows(UnsupportedOperationException.class, fixed.getTask()::cancel);
		VTaskSource done = new VTaskSource();
		done.setFulfilled();
		assertTrue(done.getTask().isCompleted());
	}

	@Test
	void eventsReachEveryHandlerUntilDisposed() {
		List<String> calls = new ArrayList<>();
		EventSource source = new EventSource();
		var handle = source.Event.registerHandler(() -> calls.add("a"));
		source.Event.bind(() -> calls.add("b"));
		source.fire();
		handle.dispose();
		source.fire();
		assertEquals(List.of("b", "a", "b", "b"), calls);

		ArgEventSource<Integer> args = new ArgEventSource<>();
		List<Integer> values = new ArrayList<>();
		args.Event.register(values::add);
		args.fire(3);
		args.fire(7);
		assertEquals(List.of(3, 7), values);
	}
}
