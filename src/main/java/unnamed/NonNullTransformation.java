/*
 * A SuspendStep whose transform passes its input to ResultChecks.checkResult and then returns it
 * unchanged.
 */
package unnamed;

public final class NonNullTransformation extends SuspendStep {

    public NonNullTransformation(StepCallback callback, StepContext context) {
        super(callback, context);
    }

    @Override
    public final Object transform(Object obj) {
        ResultChecks.checkResult(obj);
        return obj;
    }
}
