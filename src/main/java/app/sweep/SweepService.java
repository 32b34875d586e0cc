/*
 * Declares a client for warning sweeps under a project path, with suspend calls that scan, rescan,
 * sweep all or selected warnings, sweep one file, apply a fix, check a sweep and list summaries.
 * Each call returns Object because a Kotlin suspend function may return a suspension marker, and
 * the real result then comes through the Continuation. As an AutoCloseable, it is meant to be
 * closed after use.
 */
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
   * A StateFlow always holds a current value, so a new collector gets the latest list of sweep
   * responses at once and then each update.
   */
  StateFlow<List<WarningSweepResponse>> observeWarnings();

  Object scan(Path path, Continuation<? super WarningSweepResponse> $completion);

  Object sweep(Path path, List<String> args, String dir, boolean scanning, List<String> unitIds, Continuation<? super WarningSweepResponse> $completion);

  Object sweepSelected(Path root, List<String> args, List<String> warningIds, Continuation<? super WarningSweepResponse> $completion);

  Object rescan(Path path, Continuation<? super WarningSweepResponse> $completion);

  Object sweepFile(Path root, String relPath, Continuation<? super WarningSweepResponse> $completion);

  /**
   * Unlike the sweep calls, this one resumes with a SweepFixResponse, and the fix is chosen by
   * sweepId under root.
   */
  Object applyFix(Path root, String path, String sweepId, Continuation<? super SweepFixResponse> $completion);

  Object listSummaries(Path root, Continuation<? super List<SweepSummaryResponse>> $completion);

  Object checkFile(Path root, String sweepId, Continuation<? super WarningSweepResponse> $completion);
}
