package unnamed;

/** Stand-in for Kotlin's Result.Failure, under the minified name the service uses. */
public final class ok0 {
    public final Throwable exception;

    public ok0(Throwable exception) {
        this.exception = exception;
    }
}
