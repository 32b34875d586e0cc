package app.sweep;

import com.altatix.warnings.fix.FixAnswer;
import com.altatix.warnings.fix.FixRequest;
import com.altatix.warnings.fix.RefusedEdit;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;

/**
 * The fix-service client. {@link #fix} is {@code suspend} and returns the fix-service's
 * {@link FixAnswer}.
 */
public interface FixService {
  Object fix(FixRequest request, List<RefusedEdit> refusals, String source, Continuation<? super FixAnswer> $completion);

  void reset();

  /** Calls {@link #fix} with defaults for the parameters whose bits are set in {@code $mask}. */
  static Object fix$default(FixService $this, FixRequest request, List refusals, String source, Continuation $completion, int $mask, Object $handler) {
    // A non-null handler marks a super call, which cannot take default arguments here; it always
    // throws.
    if ($handler != null) {
      throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: fix");
    }
    // Bit 1 defaults refusals and bit 2 defaults source; request is never defaulted.
    if (($mask & 0b10) != 0) {
      refusals = CollectionsKt.emptyList();
    }
    // Example: a mask of 0b110 calls fix with an empty list and null source.
    if (($mask & 0b100) != 0) {
      source = null;
    }
    return $this.fix(request, refusals, source, $completion);
  }
}
