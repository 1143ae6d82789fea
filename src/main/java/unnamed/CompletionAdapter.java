package unnamed;

import java.util.function.BiConsumer;

/** Hands a probe's completion on to a ProbeReply (kind 0) or a ProbeCleanup (kind 1). */
public final class CompletionAdapter implements BiConsumer<Object, Throwable> {
    public final BiConsumer<Object, Throwable> target;
    public final int kind;

    public CompletionAdapter(BiConsumer<Object, Throwable> target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void accept(Object result, Throwable error) {
        target.accept(result, error);
    }
}
