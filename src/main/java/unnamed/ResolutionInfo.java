/*
 * Describes one output as its resolution size, crop rectangle and rotation in degrees, held in
 * final fields. It works as a value type: equals and hashCode both use all three fields. The
 * constructor accepts nulls, but equals and hashCode call methods on resolution and cropRect, so
 * both must be non-null before either method is used.
 */
package unnamed;

import android.graphics.Rect;
import android.util.Size;

public final class ResolutionInfo {
    public final Rect cropRect;
    public final int rotationDegrees;
    public final Size resolution;

    public ResolutionInfo(Size resolution, Rect cropRect, int rotationDegrees) {
        this.resolution = resolution;
        this.cropRect = cropRect;
        this.rotationDegrees = rotationDegrees;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj != this) {
            if (obj instanceof ResolutionInfo) {
                ResolutionInfo resolutionInfo = (ResolutionInfo) obj;
                // Sizes and rectangles are compared by value. Two infos that differ only in
                // rotation, for example 0 and 90, are unequal.
                if (this.resolution.equals(resolutionInfo.resolution)
                        && this.cropRect.equals(resolutionInfo.cropRect)
                        && this.rotationDegrees == resolutionInfo.rotationDegrees) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The result is built in field order, with the 1000003 multiply-then-XOR step between
        // fields. rotationDegrees is XORed in last, so two infos that differ only by rotation 0
        // versus 90 have hashes that differ by exactly XOR 90.
        return ((((this.resolution.hashCode() ^ 1000003) * 1000003)
                        ^ this.cropRect.hashCode())
                        * 1000003)
                ^ this.rotationDegrees;
    }

    @Override
    public final String toString() {
        return "ResolutionInfoInternal{resolution=" + this.resolution + ", cropRect=" + this.cropRect
                + ", rotationDegrees=" + this.rotationDegrees + "}";
    }
}
