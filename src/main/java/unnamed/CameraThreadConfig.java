/*
 * Pairs an Executor with an Android Handler as a value object whose two final fields are set once
 * by the constructor. The pair is compared, hashed and printed field by field, so two instances
 * built from equal executor and handler objects are interchangeable as map keys.
 */
package unnamed;

import android.os.Handler;

import java.util.concurrent.Executor;

public final class CameraThreadConfig {

    public final Executor cameraExecutor;

    public final Handler schedulerHandler;

    /**
     * A null for either argument ends construction with an exception. The executor is checked
     * first, so when both are null the error names cameraExecutor.
     */
    public CameraThreadConfig(Executor executor, Handler schedulerHandler) {
        if (executor != null) {
            this.cameraExecutor = executor;
            if (schedulerHandler != null) {
                this.schedulerHandler = schedulerHandler;
            } else {
                throw new NullPointerException("Null schedulerHandler");
            }
        } else {
            throw new NullPointerException("Null cameraExecutor");
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof CameraThreadConfig)) {
            return false;
        }
        CameraThreadConfig cameraThreadConfig = (CameraThreadConfig) obj;
        // Both fields are non-null after construction, so these equals calls cannot fail on a null
        // receiver. Equality is delegated to each field's own equals, which for most executors and
        // handlers means identity.
        if (this.cameraExecutor.equals(cameraThreadConfig.cameraExecutor)
                && this.schedulerHandler.equals(cameraThreadConfig.schedulerHandler)) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // This uses the same two fields as equals, so equal configs always hash alike. The first
        // hash is XORed with 1000003 and multiplied by it before the second is mixed in, so
        // swapping the two hashes usually changes the result.
        return ((this.cameraExecutor.hashCode() ^ 1000003) * 1000003)
                ^ this.schedulerHandler.hashCode();
    }

    @Override
    public final String toString() {
        return "CameraThreadConfig{cameraExecutor=" + this.cameraExecutor + ", schedulerHandler="
                + this.schedulerHandler + "}";
    }
}
