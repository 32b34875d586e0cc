package app.sweep;

import com.altatix.client.response.SweepFixResponse;
import com.altatix.client.response.SweepSummaryResponse;
import com.altatix.client.response.WarningSweepResponse;

import java.nio.file.Path;
import java.util.List;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.StateFlow;

/**
 * The sweep-service client. The methods are {@code suspend} functions seen from Java, so each
 * takes a {@link Continuation}.
 */
public interface SweepService extends AutoCloseable {

  /**
   * A StateFlow always holds a current value, so a new collector receives the latest warning list
   * at once.
   */
  StateFlow<List<WarningSweepResponse>> observeWarnings();

  /**
   * Returns the result directly, or the coroutine-suspended marker, in which case the response
   * arrives through $completion.
   */
  Object scan(Path file, Continuation<? super WarningSweepResponse> $completion);

  Object sweep(Path file, List<String> decisions, String reviewId, boolean accepted, List<String> feedbacks, Continuation<? super WarningSweepResponse> $completion);

  Object sweepSelected(Path root, List<String> selected, List<String> feedbacks, Continuation<? super WarningSweepResponse> $completion);

  Object rescan(Path file, Continuation<? super WarningSweepResponse> $completion);

  Object sweepFile(Path root, String relPath, Continuation<? super WarningSweepResponse> $completion);

  Object applyFix(Path root, String warningId, String guidance, Continuation<? super SweepFixResponse> $completion);

  Object listSummaries(Path root, Continuation<? super List<SweepSummaryResponse>> $completion);

  Object checkFile(Path file, String comments, Continuation<? super WarningSweepResponse> $completion);
}
